/*
 * Function callback that completes a suspended continuation with a ResultValue, guarded by a flag
 * shared through its owner.
 */
package unnamed;

import kotlin.Result;
import kotlin.Unit;

// Resumes the captured continuation with the passed value, at most once.
public final class ContinuationResumer implements Function1 {
   public final ResultOwner owner;
   public final ContinuationHandle continuation;

   public ContinuationResumer(ResultOwner owner, ContinuationHandle continuation) {
      this.owner = owner;
      this.continuation = continuation;
   }

   @Override
   public final Object invoke(Object result) {
      ResultValue value = (ResultValue)result;
      // The compare-and-set moves resumed from true to false, so only the first caller seeing true
      // resumes; later or concurrent calls just return Unit.
      if (this.owner.resumed.compareAndSet(true, false)) {
         this.continuation.resumeWith(Result.constructor_impl(value));
      }
      return Unit.INSTANCE;
   }
}
