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
         // Subtracting two hash codes can overflow and flip the sign. label must not be null.
         return this.label.hashCode() - other.label.hashCode();
      }
   }
}
