/*
 * Registers a schema for EnumMessage when the class loads, nested from twelve enumField wrappers
 * with field numbers 1 to 12, and exposes a singleton consumer.
 */
package unnamed;

public final class SchemaRegistrarC implements PairConsumer {
   /**
    * First access to INSTANCE loads the class and runs the static block, so registration happens
    * once per class load.
    */
   public static final SchemaRegistrarC INSTANCE = new SchemaRegistrarC();

   static {
      // Builds inside out: EnumFactory(1) is innermost, each setField adds the next number from 2
      // to 12, and enumField wraps every step.
      Schemas.register(
            Schemas.enumField(EnumMessage.class, Schemas.setField(
            Schemas.enumField(EnumMessage.class, Schemas.setField(
            Schemas.enumField(EnumMessage.class, Schemas.setField(
            Schemas.enumField(EnumMessage.class, Schemas.setField(
            Schemas.enumField(EnumMessage.class, Schemas.setField(
            Schemas.enumField(EnumMessage.class, Schemas.setField(
            Schemas.enumField(EnumMessage.class, Schemas.setField(
            Schemas.enumField(EnumMessage.class, Schemas.setField(
            Schemas.enumField(EnumMessage.class, Schemas.setField(
            Schemas.enumField(EnumMessage.class, Schemas.setField(
            Schemas.enumField(EnumMessage.class, Schemas.setField(
            Schemas.enumField(EnumMessage.class, new EnumFactory(1)), 2)), 3)), 4)), 5)), 6)), 7)), 8)), 9)), 10)), 11)), 12)));
   }

   // Rejects every input: a null value fails after the sink cast, anything else with a cast error.
   @Override
   public final void apply(Object arg, Object sink_) {
      if (arg == null) {
         // The cast itself throws ClassCastException when sink_ is not a Sink.
         Sink sink = (Sink)sink_;
         // Throwing null raises a NullPointerException.
         throw null;
      }
      throw new ClassCastException();
   }
}
