/*
 * A monster actor confined to a rectangle of 16-pixel cells. checkAggro switches it to pose and
 * state 5 when the player comes inside aggroRange within its bounds. chasePlayer walks it toward
 * the player while the player stays inside bounds, and switches it to pose 4 and state 2 once the
 * player is within attackRadius or leaves the bounds. Distances are compared as squares, so no
 * square root is taken.
 */
package unnamed;

public class MonsterSprite extends Actor {

     public short aggroRange;
     public byte[] bounds;
     public short attackRadius;

     public Animation createAnim() {
          this.anim = Animation.create(new CompositeSprite(GameView.loadResource("/da.ani", false)), this.getLastFacing(), this.x, this.y, true);
          return this.anim;
     }

     public void chasePlayer() {
          int playerX = AppConfig.player.getCenterX();
          int playerY = AppConfig.player.getY();
          int dx = playerX - this.x;
          int dy = playerY - this.y;
          int distance = dx * dx + dy * dy;
          if (this.containsPoint(playerX, playerY)) {
               this.moveToward(playerX, playerY);
               if (distance <= this.attackRadius * this.attackRadius) {
                    this.setPose((byte) 4);
                    this.setState((byte) 2);
               }
          } else {
               this.setPose((byte) 4);
               this.setState((byte) 2);
          }

     }

     public void checkAggro() {
          int playerX = AppConfig.player.getCenterX();
          int playerY = AppConfig.player.getY();
          int dx = playerX - this.x;
          int dy = playerY - this.y;
          // The check needs a positive aggroRange. With aggroRange 48 and the player 30 pixels off
          // on each axis, 900+900=1800 is below 2304, so aggro triggers.
          if ((this.getState() == 0 || this.getState() == 2) && this.getState() != 4 && this.containsPoint(playerX, playerY) && this.aggroRange > 0 && dx * dx + dy * dy < this.aggroRange * this.aggroRange) {
               this.setPose((byte) 5);
               this.setState((byte) 5);
          }

     }

     // bounds 为 {x, y, 宽, 高}（以 16 像素格为单位），全为 0 表示不限范围
     public boolean containsPoint(int px, int py) {
          // Pixels are turned into cells by integer division: px 40 is cell 2. Bounds {2,3,4,1}
          // cover cells x 2 to 5 on row 3.
          int cellX = px / 16;
          int cellY = py / 16;
          return this.bounds[0] == 0 && this.bounds[1] == 0 && this.bounds[2] == 0 && this.bounds[3] == 0 ? true : (cellX >= this.bounds[0] && cellX < this.bounds[0] + this.bounds[2] && cellY >= this.bounds[1] && cellY < this.bounds[1] + this.bounds[3] ? true : false);
     }
}
