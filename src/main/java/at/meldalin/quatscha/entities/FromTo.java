/*
 * Holds a pair of ints, from and to, that can be passed in a Parcel; toString shows them as, for
 * example, FromTo[18, 30].
 */
package at.meldalin.quatscha.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class FromTo
  implements Parcelable
{
  public static final Parcelable.Creator<FromTo> CREATOR = new Parcelable.Creator<FromTo>()
  {
    public FromTo createFromParcel(Parcel parcel)
    {
      return new FromTo(parcel);
    }
    
    public FromTo[] newArray(int size)
    {
      return new FromTo[size];
    }
  };
  public int from;
  public int to;
  
  public FromTo(int from, int to)
  {
    this.from = from;
    this.to = to;
  }
  
  protected FromTo(Parcel parcel)
  {
    // Reads from before to, matching writeToParcel; swapping the order on either side would
    // exchange the two values.
    this.from = parcel.readInt();
    this.to = parcel.readInt();
  }
  
  public int describeContents()
  {
    return 0;
  }
  
  public String toString()
  {
    return "FromTo[" + this.from + ", " + this.to + "]";
  }
  
  public void writeToParcel(Parcel parcel, int flags)
  {
    parcel.writeInt(this.from);
    parcel.writeInt(this.to);
  }
}
