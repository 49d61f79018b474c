/*
 * Moves the player over a tile grid in steps of two 8-pixel halves and fires map triggers.
 * keyPressed sets a direction flag and facing and puts state 1. update, once per frame, then
 * checks the target tile against walls, chests, NPCs and balk rules, starts the step, and after
 * the second half recomputes tile coordinates and checks movie, map and world links and the fight
 * step counter. keyReleased clears direction flags, so a held key chains steps while a released
 * one stops at the next tile. pixelOffX/Y is the camera, which moves with the player only during a
 * scrolling step; draw subtracts it.
 */
package unnamed;

import Core.GameManager;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 玩家角色：管理角色位置、移动动画、碰撞检测与地图触发
public final class Player {
   private boolean moveUp;
   private boolean moveDown;
   private boolean moveLeft;
   private boolean moveRight;
   public byte facing;
   /**
    * 0 plans the next step, 1 and 2 are its two halves; each half moves 8 pixels, so one step
    * covers a 16-pixel tile.
    */
   private byte moveStage;
   private byte animFrame;
   /**
    * 0 is idle and 1 is walking; keyPressed starts movement only from 0.
    */
   public byte state = 0;
   /**
    * Each frame is 16x32, so the sprite is one tile wide and two tiles tall.
    */
   private byte frameWidth = 16;
   private byte frameHeight = 32;
   private int targetX;
   private int targetY;
   /**
    * World pixel of the sprite's top-left; tileY is set to pixelY/16 + 1, the tile under the lower
    * half.
    */
   public int pixelX;
   public int pixelY;
   public int tileX;
   public int tileY;
   /**
    * Camera position in tiles, derived from pixelOffX/Y after each step.
    */
   public int tileOffX;
   public int tileOffY;
   public int pixelOffX;
   public int pixelOffY;
   public boolean scrolling = false;
   /**
    * Maps animFrame to a source column, so the standing pose is column 1 and walking alternates
    * columns 1 and 0.
    */
   private final byte[] frameTable = new byte[]{(byte)1, (byte)0, (byte)1, (byte)2};
   public int mapWidth;
   public int mapHeight;
   /**
    * Indexed [row][column]; a value of 0 is a wall, and other values are matched against trigger
    * tile types.
    */
   public byte[][] mapGrid;
   private Image playerImage;
   public SceneEntry entry;
   public WorldLink worldLink;
   private GameManager game;
   /**
    * Pixel change for each half of the current step: -8, 0 or 8 on each axis.
    */
   private int stepX;
   private int stepY;

   public Player(GameManager game) {
      this.game = game;

      // If the image fails to load, entry and worldLink are not created, because they come after
      // it in this block.
      try {
         this.playerImage = Tools.loadImage("/image/player.png");
         this.entry = new SceneEntry();
         this.worldLink = new WorldLink();
         new SceneMovieLink();
      } catch (Exception e) {
         System.out.println("加载Player图像失败" + e.toString());
      }

   }

   public final void draw(Graphics g) {
      // Source x picks the walk column and source y the facing row; e.g. facing 3 with animFrame 1
      // draws from source (0, 96).
      Tools.drawClippedImage(g, this.pixelX - this.pixelOffX + Tools.offsetX, this.pixelY - this.pixelOffY + Tools.offsetY, this.frameWidth, this.frameHeight, this.frameTable[this.animFrame] * this.frameWidth, this.facing * this.frameHeight, this.playerImage);
   }

   public final void update() {
      // 根据当前移动方向和相机位置，更新地图互动逻辑、脚本交互与遭遇检测
      switch(this.state) {
      case 1:
         boolean canMove = true;
         // A new step is planned only at stage 0; stages 1 and 2 just advance the step in
         // progress.
         if(this.moveStage == 0) {
            this.stepX = 0;
            this.stepY = 0;
            if(this.moveUp) {
               // moveUp/moveDown step the row index tileY, and moveLeft/moveRight step the column
               // tileX. A grid value of 0 blocks the move.
               this.targetY = this.tileY - 1;
               this.targetX = this.tileX;
               if(this.targetY < 0 || this.mapGrid[this.targetY][this.targetX] == 0) {
                  canMove = false;
               }

               // The step is set even when the tile is blocked; it is applied only if moveStage
               // becomes 1 later.
               this.stepY = -8;
            } else if(this.moveDown) {
               this.targetY = this.tileY + 1;
               this.targetX = this.tileX;
               if(this.targetY >= this.mapHeight || this.mapGrid[this.targetY][this.targetX] == 0) {
                  canMove = false;
               }

               this.stepY = 8;
            } else if(this.moveLeft) {
               this.targetX = this.tileX - 1;
               this.targetY = this.tileY;
               if(this.targetX <= 0 || this.mapGrid[this.targetY][this.targetX] == 0) {
                  canMove = false;
               }

               this.stepX = -8;
            } else if(this.moveRight) {
               this.targetY = this.tileY;
               this.targetX = this.tileX + 1;
               if(this.targetX >= this.mapWidth || this.mapGrid[this.targetY][this.targetX] == 0) {
                  canMove = false;
               }

               this.stepX = 8;
            } else {
               // The key was let go before this step began: the walk ends without a step.
               this.state = 0;
               return;
            }

            // Chests are compared in pixels, target tile times 16; e.g. target (5,3) matches a
            // chest at (80,48). Walking into one always ends the walk, and a chest whose slot
            // value is 1 only blocks.
            if(this.game.scene.treasures != null) {
               for(int i = 0; i < this.game.scene.treasures.length; ++i) {
                  if(this.targetX << 4 == this.game.scene.treasures[i].pixelX && this.targetY << 4 == this.game.scene.treasures[i].pixelY) {
                     this.state = 0;
                     if(GameData.slots[this.game.scene.treasures[i].slot] == 1) {
                        return;
                     }

                     this.game.scene.treasureIndex = this.game.scene.treasures[i].index;
                     this.game.scene.interacting = true;
                     this.game.scene.pendingState = 0;
                     System.out.println(this.game.scene.treasures[i].kind);
                     // The kind selects the equipment table that itemId indexes; other kinds set
                     // no interactor, though interacting is already true.
                     switch(this.game.scene.treasures[i].kind) {
                     case 0:
                        this.game.scene.interactor = this.game.weapons[this.game.scene.treasures[i].itemId];
                        return;
                     case 1:
                        this.game.scene.interactor = this.game.armors[this.game.scene.treasures[i].itemId];
                        return;
                     case 2:
                        this.game.scene.interactor = this.game.shoes[this.game.scene.treasures[i].itemId];
                        break;
                     case 3:
                        this.game.scene.interactor = this.game.ornaments[this.game.scene.treasures[i].itemId];
                        return;
                     case 5:
                        this.game.scene.interactor = this.game.items[this.game.scene.treasures[i].itemId];
                        return;
                     default:
                        break;
                     }

                     return;
                  }
               }
            }

            if(this.game.scene.npcs != null) {
               for(int i = 0; i < this.game.scene.npcs.length; ++i) {
                  // An NPC matches one tile below its posY (posY+16), and only while its slot
                  // state is 0.
                  if(this.targetX << 4 == this.game.scene.npcs[i].posX && this.targetY << 4 == this.game.scene.npcs[i].posY + 16 && GameData.slotStates[this.game.scene.npcs[i].stateIndex] == 0) {
                     this.state = 0;
                     this.game.scene.talkingNpc = (byte)i;
                     this.game.scene.npcs[i].savedFacing = this.game.scene.npcs[i].facing;
                     // The NPC turns to face the player, so up (0) gives down (1) and left (2)
                     // gives right (3), and the other way round; savedFacing keeps the old
                     // direction.
                     switch(this.facing) {
                     case 0:
                        this.game.scene.npcs[i].facing = 1;
                        break;
                     case 1:
                        this.game.scene.npcs[i].facing = 0;
                        break;
                     case 2:
                        this.game.scene.npcs[i].facing = 3;
                        break;
                     case 3:
                        this.game.scene.npcs[i].facing = 2;
                     }

                     this.game.dialog = new DialogRunner(this.game, this.game.scene.npcs[i].dialogName);
                     return;
                  }
               }
            }

            if(this.game.scene.balks != null) {
               for(int i = 0; i < this.game.scene.balks.length; ++i) {
                  Balk balk = this.game.scene.balks[i];
                  // Matches when the step may go on, the target tile type equals tileType and the
                  // flag record lies within [minValue, maxValue], both ends inclusive.
                  if(canMove && this.mapGrid[this.targetY][this.targetX] == balk.tileType && GameData.records[balk.flagIndex] >= balk.minValue && GameData.records[balk.flagIndex] <= balk.maxValue) {
                     this.state = 0;
                     this.game.dialog = new DialogRunner(this.game, balk.name);
                     return;
                  }
               }
            }

            // Chest, NPC and balk checks come first; a blocked step leaves moveStage 0, so the
            // player only turns to face the wall.
            if(canMove) {
               this.moveStage = 1;
            }

            // The camera scrolls only past the middle of the view while the map edge is out of
            // view. E.g. with viewRows 10, moving down to row 7 at tileOffY 0 scrolls (7 > 5)
            // only if mapHeight > 12.
            if(canMove) {
               if(this.moveUp) {
                  if(this.targetY - this.tileOffY < Tools.viewRows / 2 && this.targetY > Tools.viewRows / 2 - 1) {
                     this.scrolling = true;
                  }
               } else if(this.moveDown) {
                  if(this.targetY - this.tileOffY > Tools.viewRows / 2 && this.targetY < this.mapHeight - Tools.viewRows / 2) {
                     this.scrolling = true;
                  }
               } else if(this.moveLeft) {
                  if(this.targetX - this.tileOffX < Tools.viewCols / 2 && this.targetX > Tools.viewCols / 2) {
                     this.scrolling = true;
                  }
               } else if(this.moveRight && this.targetX - this.tileOffX > Tools.viewCols / 2 && this.targetX < this.mapWidth - Tools.viewCols / 2) {
                  this.scrolling = true;
               }
            }

            // After a blocked step all direction flags are cleared, so the next update ends the
            // walk and a fresh key press is needed.
            if(this.moveStage == 0) {
               this.moveDown = this.moveLeft = this.moveRight = this.moveUp = false;
            }
         }

         // Stage 1 runs in the same call that accepted the step, so the first 8 pixels move on
         // that frame.
         if(this.moveStage == 1) {
            if(this.animFrame < 1) {
               ++this.animFrame;
            } else {
               this.animFrame = 0;
            }

            this.pixelX += this.stepX;
            this.pixelY += this.stepY;
            if(this.scrolling) {
               this.pixelOffX += this.stepX;
               this.pixelOffY += this.stepY;
            }

            ++this.moveStage;
         } else if(this.moveStage == 2) {
            // The second half completes the 16 pixels, and scrolling is cleared so each step
            // decides it again.
            this.animFrame = 0;
            this.moveStage = 0;
            this.pixelY += this.stepY;
            this.pixelX += this.stepX;
            if(this.scrolling) {
               this.pixelOffX += this.stepX;
               this.pixelOffY += this.stepY;
               this.scrolling = false;
            }

            // E.g. pixelY 64 gives tileY 5, the row under the sprite's lower half.
            this.tileX = this.pixelX / 16;
            this.tileY = this.pixelY / 16 + 1;
            this.tileOffX = this.pixelOffX / 16;
            this.tileOffY = this.pixelOffY / 16;
            // If any direction flag is still set, the walk goes on and the next update plans
            // another step.
            if(!this.moveUp && !this.moveDown && !this.moveLeft && !this.moveRight) {
               this.state = 0;
               this.moveStage = 0;
            } else {
               this.state = 1;
            }

            // Triggers are checked on the tile just reached, in the order movie, map, world,
            // fight, and the first hit returns. Each link stops the music, sets closing plus its
            // own to* flag and resets bars.
            if(this.game.scene.movieLinks != null) {
               for(int i = 0; i < this.game.scene.movieLinks.length; ++i) {
                  if(this.mapGrid[this.tileY][this.tileX] == this.game.scene.movieLinks[i].tileType && GameData.records[this.game.scene.movieLinks[i].flagIndex] >= this.game.scene.movieLinks[i].minValue && GameData.records[this.game.scene.movieLinks[i].flagIndex] <= this.game.scene.movieLinks[i].maxValue) {
                     this.state = 0;
                     this.game.soundPlayer.halt();
                     this.game.soundPlayer.release();
                     this.game.movie.resourceName = this.game.scene.movieLinks[i].name;
                     this.game.scene.closing = true;
                     this.game.scene.toMovie = true;
                     this.game.scene.resetBars();
                     return;
                  }
               }
            }

            if(this.game.scene.mapLinks != null) {
               for(int i = 0; i < this.game.scene.mapLinks.length; ++i) {
                  if(this.mapGrid[this.tileY][this.tileX] == this.game.scene.mapLinks[i].tileType) {
                     // The link is copied into entry so its entry data stays available after the
                     // scene id changes.
                     this.entry.tileType = this.game.scene.mapLinks[i].tileType;
                     this.entry.sceneId = this.game.scene.mapLinks[i].sceneId;
                     this.entry.tileOffX = this.game.scene.mapLinks[i].tileOffX;
                     this.entry.tileOffY = this.game.scene.mapLinks[i].tileOffY;
                     this.entry.tileX = this.game.scene.mapLinks[i].tileX;
                     this.entry.tileY = this.game.scene.mapLinks[i].tileY;
                     this.entry.facing = this.game.scene.mapLinks[i].facing;
                     this.state = 0;
                     this.game.soundPlayer.halt();
                     this.game.soundPlayer.release();
                     this.game.scene.sceneId = this.entry.sceneId;
                     this.game.scene.closing = true;
                     this.game.scene.toScene = true;
                     this.game.scene.resetBars();
                     return;
                  }
               }
            }

            if(this.game.scene.worldLinks != null) {
               for(int i = 0; i < this.game.scene.worldLinks.length; ++i) {
                  if(this.mapGrid[this.tileY][this.tileX] == this.game.scene.worldLinks[i].tileType) {
                     this.worldLink.tileType = this.game.scene.worldLinks[i].tileType;
                     this.worldLink.worldIndex = this.game.scene.worldLinks[i].worldIndex;
                     this.worldLink.placeIndex = this.game.scene.worldLinks[i].placeIndex;
                     this.state = 0;
                     this.game.soundPlayer.halt();
                     this.game.soundPlayer.release();
                     this.game.worldScreen.worldIndex = this.worldLink.worldIndex;
                     this.game.scene.closing = true;
                     this.game.scene.toWorld = true;
                     this.game.scene.resetBars();
                     return;
                  }
               }
            }

            if(this.game.scene.inFight) {
               // In a fight area each finished step counts; on the 20th the counter resets, all
               // direction flags clear and a battle starts with the scene's enemy list.
               if(++this.game.scene.stepCount >= 20) {
                  this.state = 0;
                  this.moveRight = this.moveDown = this.moveLeft = this.moveUp = false;
                  this.game.scene.stepCount = 0;
                  this.game.battle = new BattleScene(this.game, this.game.scene.enemyCount, this.game.scene.enemyIds, this.game.scene.fightName);
               }
            }
         }
      // Idle does nothing; a walking update falls through here once its stage logic is done.
      case 0:
      }
   }

   /**
    * Tests a tile rectangle of [tileX, tileX+width) by [tileY, tileY+height), with
    * records[flagIndex] inside [minValue, maxValue]. E.g. tileX 3 and width 2 cover tileX 3 and
    * 4. The first match opens its dialog.
    */
   public final void checkEncounters() {
      if(this.game.scene.movieScripts != null) {
         for(int i = 0; i < this.game.scene.movieScripts.length; ++i) {
            StoryArea entry = this.game.scene.movieScripts[i];
            // tileX + 1 > entry.tileX is the same test as tileX >= entry.tileX. Only state is
            // cleared here, and the direction flags keep their values.
            if(this.tileX + 1 > entry.tileX && this.tileY + 1 > entry.tileY && entry.tileX + entry.width > this.tileX && entry.tileY + entry.height > this.tileY && GameData.records[entry.flagIndex] >= entry.minValue && GameData.records[entry.flagIndex] <= entry.maxValue) {
               this.state = 0;
               this.game.dialog = new DialogRunner(this.game, entry.name);
               return;
            }
         }
      }

   }

   public final void keyPressed(int keyCode) {
      // 处理方向输入与菜单触发，控制角色移动状态与脚本交互
      switch(keyCode) {
      case -7:
      case -6:
         this.game.keyReleased(109);
      default:
         // Only an idle player reacts; presses during a step are ignored, and a held key keeps
         // walking through its flag.
         switch(this.state) {
         case 0:
            switch(keyCode) {
            // -6 opens the character menu only when idle, after the outer case has already sent
            // keyReleased(109).
            case -6:
               this.game.menu = new CharacterMenu(this.game);
               this.game.keyReleased(109);
               return;
            case -1:
            case 50:
            case 116:
               // Facing values 0 up, 1 down, 2 left and 3 right also choose the sprite row in
               // draw; moveStage 0 lets the next update plan the step.
               this.moveUp = true;
               this.facing = 0;
               this.state = 1;
               this.moveStage = 0;
               return;
            case -4:
            case 54:
            case 104:
               this.moveRight = true;
               this.facing = 3;
               this.state = 1;
               this.moveStage = 0;
               return;
            case -3:
            case 52:
            case 102:
               this.moveLeft = true;
               this.facing = 2;
               this.state = 1;
               this.moveStage = 0;
               return;
            case -2:
            case 56:
            case 98:
               this.moveDown = true;
               this.facing = 1;
               this.state = 1;
               this.moveStage = 0;
               return;
            default:
               return;
            }
         default:
         }
      }
   }

   public final void keyReleased(int keyCode) {
      // Releases count in both states, so lifting a key during a step ends the walk when the step
      // finishes; the key groups match keyPressed.
      switch(this.state) {
      case 0:
      case 1:
         switch(keyCode) {
         case -4:
         case 54:
         case 104:
            this.moveRight = false;
            return;
         case -3:
         case 52:
         case 102:
            this.moveLeft = false;
            return;
         case -2:
         case 56:
         case 98:
            this.moveDown = false;
            return;
         case -1:
         case 50:
         case 116:
            this.moveUp = false;
            return;
         default:
         }
      }
   }
}
