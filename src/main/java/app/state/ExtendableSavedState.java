/*
 * Adds a map of named Bundles to the AbsSavedState parent, so several extra pieces of state travel
 * with it. writeToParcel writes the parent's state, the entry count, all keys as a string array,
 * then all Bundles as a typed array. The private Parcel constructor reads them back in that same
 * order and rebuilds the map by pairing the two arrays by index. CREATOR supports both plain and
 * class-loader reads, passing null as the loader in the plain case.
 */
package app.state;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import savedstate.AbsSavedState;
import collection.ArrayMap;

public class ExtendableSavedState extends AbsSavedState {
   public static final Parcelable.Creator<ExtendableSavedState> CREATOR = new Parcelable.ClassLoaderCreator<ExtendableSavedState>() {
      @Override
      public ExtendableSavedState createFromParcel(Parcel parcel) {
         return new ExtendableSavedState(parcel, (ClassLoader)null);
      }

      @Override
      public ExtendableSavedState createFromParcel(Parcel parcel, ClassLoader loader) {
         return new ExtendableSavedState(parcel, loader);
      }

      @Override
      public ExtendableSavedState[] newArray(int size) {
         return new ExtendableSavedState[size];
      }
   };
   public final ArrayMap<String, Bundle> states;

   public ExtendableSavedState(Parcelable superState) {
      super(superState);
      this.states = new ArrayMap<>();
   }

   private ExtendableSavedState(Parcel parcel, ClassLoader loader) {
      super(parcel, loader);
      // The count comes first so both arrays can be sized before reading; keys[i] belongs with
      // bundles[i].
      int count = parcel.readInt();
      String[] keys = new String[count];
      parcel.readStringArray(keys);
      Bundle[] bundles = new Bundle[count];
      parcel.readTypedArray(bundles, Bundle.CREATOR);
      this.states = new ArrayMap<>(count);

      for(int i = 0; i < count; ++i) {
         this.states.put(keys[i], bundles[i]);
      }

   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("ExtendableSavedState{");
      // The identity hash in hex tells instances apart in logs even when their maps are equal.
      builder.append(Integer.toHexString(System.identityHashCode(this)));
      builder.append(" states=");
      builder.append(this.states);
      builder.append("}");
      return builder.toString();
   }

   @Override
   public void writeToParcel(Parcel parcel, int flags) {
      super.writeToParcel(parcel, flags);
      int count = this.states.size();
      parcel.writeInt(count);
      String[] keys = new String[count];
      Bundle[] bundles = new Bundle[count];

      // Copying by index keeps the arrays aligned; entry 2's key goes to keys[2] and its Bundle to
      // bundles[2].
      for(int i = 0; i < count; ++i) {
         keys[i] = this.states.keyAt(i);
         bundles[i] = this.states.valueAt(i);
      }

      parcel.writeStringArray(keys);
      parcel.writeTypedArray(bundles, 0);
   }
}
