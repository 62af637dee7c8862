package unnamed;

public final class SchemaRegistrarB implements PairConsumer {
   public static final SchemaRegistrarB INSTANCE = new SchemaRegistrarB();

   static {
      Schemas.register(Schemas.fieldLeaf(MessageTypeA.class, Schemas.setNested(Schemas.fieldLeaf(MessageTypeA.class, Schemas.setNested(Schemas.fieldLeaf(MessageTypeA.class, new FieldInfo(1)), 2)), 3)));
   }

   // Rejects every input: a null value fails after the sink cast, anything else with a cast error.
   @Override
   public final void apply(Object arg, Object sink_) {
      if (arg == null) {
         Sink sink = (Sink)sink_;
         throw null;
      }
      throw new ClassCastException();
   }
}
