/*
 * Moves an object along a closed loop of waypoints in 8.8 fixed-point coordinates. The constructor
 * picks a step scale from the low two flag bits and calls init, which puts the object on the first
 * waypoint and aims it at the second. Each advance call does one of two things: it moves along the
 * current heading until the waypoint is passed and then aims at the next one, or it turns the
 * heading toward that aim at a limited rate before moving again. posX and posY are refreshed from
 * fx and fy after every call.
 */
package unnamed;

public class Enemy {
   public byte type;
   /**
    * 1 while active, 2 once the guardian has been reached; 0 is never drawn or met.
    */
   public byte status;
   public byte speed;
   public boolean atEnd;
   public int posX;
   public int posY;
   public int height;
   /**
    * Current facing in whole degrees, kept in 0..359. While turning it lags behind targetAngle.
    */
   public int heading;
   public int scale;
   public int stepX;
   public int stepY;
   public int turnRate;
   public byte count;
   public short[] xs;
   public short[] ys;
   /**
    * True when arrival is checked on dx and false when it is checked on dy. The axis is picked
    * from targetAngle, so it is the one lying closer to the direction of travel.
    */
   public boolean horizontal;
   public boolean moving;
   /**
    * The sign the remaining distance on the checked axis takes once the waypoint has been passed.
    */
   public int dir;
   // position in 8.8 fixed point
   public int fx;
   public int fy;
   // remaining distance to the current waypoint, 8.8 fixed point
   public int dx;
   public int dy;
   public int targetAngle;
   public int wayIndex;
   public CompressedMap map;

   public Enemy(byte count, short[] xs, short[] ys, byte flags, CompressedMap map) {
      // Only the low two flag bits are used. Types 0 and 1 choose the step scale; any other type
      // leaves scale at 0.
      this.type = (byte)(flags & 3);
      this.speed = 1;
      if(this.type == 0) {
         this.scale = 2048;
      }

      if(this.type == 1) {
         this.scale = 8192;
      }

      this.turnRate = 200;
      this.count = count;
      this.xs = xs;
      this.ys = ys;
      this.map = map;
      this.init();
   }

   public void init() {
      this.status = 1;
      this.speed = 1;
      this.posX = this.xs[0];
      this.posY = this.ys[0];
      this.height = this.map.sample(this.posX, this.posY) + 5;
      this.fx = this.posX << 8;
      this.fy = this.posY << 8;
      // A single waypoint parks the object, because atEnd makes advance do nothing.
      if(this.count == 1) {
         this.atEnd = true;
      } else {
         this.atEnd = false;
         this.dx = (this.xs[1] << 8) - this.fx;
         this.dy = (this.ys[1] << 8) - this.fy;
         this.wayIndex = 1;
         this.targetAngle = TrigTables.atan2(this.dx, this.dy);
         this.heading = this.targetAngle;
         this.moving = true;
         // Heading already equals the target here, so the object starts moving without a turning
         // phase.
         this.stepX = TrigTables.cos(this.heading) * this.scale;
         this.stepY = TrigTables.sin(this.heading) * this.scale;
         // For example, a targetAngle of 100 checks dy with dir 1, 200 checks dx with dir 1, and
         // 10 or 350 fall to the last branch, checking dx with dir -1.
         if(this.targetAngle > 45 && this.targetAngle < 135) {
            this.horizontal = false;
            this.dir = 1;
         } else if(this.targetAngle > 225 && this.targetAngle < 315) {
            this.horizontal = false;
            this.dir = -1;
         } else if(this.targetAngle >= 135 && this.targetAngle <= 225) {
            this.horizontal = true;
            this.dir = 1;
         } else {
            this.horizontal = true;
            this.dir = -1;
         }

      }
   }

   // Moves towards the current waypoint; once it is passed, turns towards the next one before moving again.
   public void advance(int delta) {
      if(!this.atEnd) {
         if(this.moving) {
            // The shift scales the product down. With type 0's scale of 2048 the step is cos*delta
            // >> 7, and with type 1's 8192 it is cos*delta >> 5, so type 1 moves four times as far
            // per call.
            int stepDx = this.stepX * delta >> 18;
            int stepDy = this.stepY * delta >> 18;
            this.fx += stepDx;
            // fy moves against stepDy. dy is the distance still to go, so it grows by the same
            // amount that fy shrinks.
            this.fy -= stepDy;
            if(this.horizontal) {
               // Arrival is detected when the remaining distance on one axis changes sign past the
               // waypoint.
               this.dx -= stepDx;
               if(this.dx * this.dir > 0) {
                  this.moving = false;
               }
            } else {
               this.dy += stepDy;
               if(this.dy * this.dir > 0) {
                  this.moving = false;
               }
            }

            if(!this.moving) {
               // Waypoints wrap, so after the last one the object heads back to the first. heading
               // is left unchanged here, so the following calls turn toward the new target before
               // moving.
               this.wayIndex = (this.wayIndex + 1) % this.count;
               this.dx = (this.xs[this.wayIndex] << 8) - this.fx;
               this.dy = (this.ys[this.wayIndex] << 8) - this.fy;
               this.targetAngle = TrigTables.atan2(this.dx, this.dy);
               this.stepX = TrigTables.cos(this.targetAngle) * this.scale;
               this.stepY = TrigTables.sin(this.targetAngle) * this.scale;
               if(this.targetAngle > 45 && this.targetAngle < 135) {
                  this.horizontal = false;
                  this.dir = 1;
               } else if(this.targetAngle > 225 && this.targetAngle < 315) {
                  this.horizontal = false;
                  this.dir = -1;
               } else if(this.targetAngle >= 135 && this.targetAngle <= 225) {
                  this.horizontal = true;
                  this.dir = 1;
               } else {
                  this.horizontal = true;
                  this.dir = -1;
               }
            }
         } else {
            // Takes the shorter way round: heading 350 and target 10 give diff -340, which is
            // corrected to +20.
            int diff = this.targetAngle - this.heading;
            if(diff > 180) {
               diff -= 360;
            }

            if(diff < -180) {
               diff += 360;
            }

            int maxTurn;
            if(diff >= 0) {
               // The turn limit grows with delta: turnRate 200 and delta 50 give 10000 >> 10 = 9
               // degrees per call. Once the remaining turn fits in the limit, heading snaps to the
               // target and movement resumes.
               maxTurn = this.turnRate * delta >> 10;
               if(diff <= maxTurn) {
                  this.heading = this.targetAngle;
                  this.moving = true;
               } else {
                  this.heading += maxTurn;
               }
            } else if(diff < 0) {
               maxTurn = this.turnRate * delta >> 10;
               if(diff >= -maxTurn) {
                  this.heading = this.targetAngle;
                  this.moving = true;
               } else {
                  this.heading -= maxTurn;
               }
            }

            if(this.heading >= 360) {
               this.heading -= 360;
            }

            if(this.heading < 0) {
               this.heading += 360;
            }
         }

         // The integer position drops the 8 fraction bits.
         this.posX = this.fx >> 8;
         this.posY = this.fy >> 8;
      }
   }
}
