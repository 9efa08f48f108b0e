package unnamed;

public class SortKey {
   public int order;
   public String label;
   public byte kind;
   public byte priority;

   // higher priority sorts first, ties fall back to the label's hash
   public int compareTo(SortKey other) {
      if (other.priority > this.priority) {
         return 1;
      } else if (other.priority < this.priority) {
         return -1;
      } else {
         // Compared, not subtracted, so far-apart hash codes cannot overflow. label must not be null.
         int a = this.label.hashCode(), b = other.label.hashCode();
         return a < b ? -1 : (a > b ? 1 : 0);
      }
   }
}
