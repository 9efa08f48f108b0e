package unnamed;

public class SortKey {
   public int playerId;
   public String name;
   public byte gender;
   public byte onlineState;

   // higher onlineState sorts first, ties fall back to the name's hash
   public int compareTo(SortKey other) {
      if (other.onlineState > this.onlineState) {
         return 1;
      } else if (other.onlineState < this.onlineState) {
         return -1;
      } else {
         // Compared, not subtracted, so far-apart hash codes cannot overflow. name must not be null.
         int a = this.name.hashCode(), b = other.name.hashCode();
         return a < b ? -1 : (a > b ? 1 : 0);
      }
   }
}
