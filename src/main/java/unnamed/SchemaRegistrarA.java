package unnamed;

public final class SchemaRegistrarA implements PairConsumer {
   public static final SchemaRegistrarA INSTANCE = new SchemaRegistrarA();

   static {
      Schemas.register(Schemas.messageModel(ModelMessage.class, new ModelFactory(1)));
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
