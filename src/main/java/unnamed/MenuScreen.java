/*
 * Runs the title menu as a state machine held in state. createResources reads a
 * whitespace-separated command script from the scene pack and sets state -1. update then runs one
 * script command per call to load images, and the End command moves to the cover (0) or straight
 * to the selectable list (1). keyPressed moves from the cover to the list, cycles the selection
 * and runs the chosen action: new game and continue set state 3, where update loads data and
 * switches the canvas page, and settings is state 2, where keys go to the shared settings handler
 * until it reports done.
 */
package unnamed;

import Core.BaseScreen;
import Core.LoadingScreen;
import Core.Midlet;
import Core.ResourcePack;
import Core.TextTokenizer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// 标题菜单屏幕：显示游戏标题、开始游戏、继续游戏、设置、帮助、关于等菜单项
public final class MenuScreen extends BaseScreen {
   /**
    * Set once state 3 has switched pages; while true, paint draws nothing.
    */
   private boolean hidden = false;
   /**
    * True from a successful createResources until the End command; update reads script tokens only
    * while it holds.
    */
   private boolean menuLoaded = false;
   private String command;
   private String menuText;
   private TextTokenizer menuParser;
   private byte[] sceneBytes;
   private Image bgImage;
   private Image mountainImage;
   private Image monsterImage;
   private Image shopImage;
   private Image cloudImage;
   private int imageX;
   private int imageY;
   /**
    * 99 matches no case in paint or update, so nothing is drawn or stepped until createResources
    * sets -1.
    */
   private byte state = 99;
   /**
    * Row i of the list shows label frame menuIndices[i], and the value at the selected row picks
    * the action in keyPressed; with these identity values, row and action are the same.
    */
   private final byte[] menuIndices = new byte[]{(byte)0, (byte)1, (byte)2, (byte)3, (byte)4, (byte)5};
   /**
    * Row index into menuIndices, kept in 0..length-1 by the wrap-around in keyPressed.
    */
   private int selectedIndex = 0;
   private boolean showInvalid;
   /**
    * Counts paint calls while the invalid-record label is shown.
    */
   private byte invalidTimer;
   /**
    * Cover blink counter: update counts it from 0 to 20 and wraps, and paint shows shopImage only
    * below 10, so it is visible for about half of each cycle.
    */
   private byte animTick;
   /**
    * When set before the script reaches End, the cover is skipped and the flag is cleared.
    */
   public static boolean returnToMenu = false;

   public final void paint(Graphics g) {
      try {
         if(this.hidden) {
            return;
         }

         g.setClip(0, 0, 320, 240);
         switch(this.state) {
         case -1:
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            // State -1 is the script-loading phase, so only the loading overlay is shown over
            // black.
            canvas.overlay.paint(g);
            break;
         case 0:
            // Anchor 20 is TOP|LEFT and 17 is TOP|HCENTER, so the mountain image is centred on x
            // 160.
            g.drawImage(this.cloudImage, this.imageX, this.imageY, 20);
            g.drawImage(this.mountainImage, 160, 152, 17);
            if(this.animTick < 10) {
               g.drawImage(this.shopImage, 110, 200, 20);
            }
            break;
         case 1:
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            g.drawImage(this.bgImage, this.imageX, this.imageY, 20);
            g.drawImage(this.mountainImage, 160, 32, 17);

            int i;
            for(i = 0; i < this.menuIndices.length; ++i) {
               // Each label is a 64x16 strip of monsterImage at source y menuIndices[i]*16, with
               // rows stacked 16 pixels apart from y 100; e.g. row 2 is drawn at y 132.
               Tools.drawClippedImage(g, 128, 100 + (i << 4), 64, 16, 0, this.menuIndices[i] << 4, this.monsterImage);
            }

            // The cursor sits left of the labels at the y of the selected row.
            Tools.drawAnimatedIcon(g, 110, (short)(100 + (this.selectedIndex << 4)), 0);
            break;
         case 2:
            g.drawImage(this.bgImage, this.imageX, this.imageY, 20);
            g.drawImage(this.mountainImage, 160, 32, 17);

            for(i = 0; i < this.menuIndices.length; ++i) {
               // The settings state draws the list by row position and then the settings panel
               // over it.
               Tools.drawClippedImage(g, 128, 100 + (i << 4), 64, 16, 0, i << 4, this.monsterImage);
            }

            Tools.drawSettingsScreen(g);
            break;
         case 3:
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            canvas.overlay.paint(g);
         }

         // The timer advances once per paint, so the label lasts ten frames unless a key press
         // clears it first.
         if(this.showInvalid) {
            Tools.drawLabel(g, "无效记录", 0, 0);
            ++this.invalidTimer;
            if(this.invalidTimer >= 10) {
               this.showInvalid = false;
               this.invalidTimer = 0;
            }
         }
      } catch (Exception e) {
         System.out.println("绘制菜单失败" + e.toString());
      }

   }

   // 初始化菜单资源：创建加载画面、打开场景资源包、读取菜单脚本
   public final void createResources() {
      try {
         // An existing overlay is reused, and hidden is cleared only when a new overlay is
         // created.
         if(canvas.overlay == null) {
            canvas.overlay = new LoadingScreen();
            this.hidden = false;
         }

         if(canvas.resourceReader == null) {
            canvas.resourceReader = new ResourcePack();
            canvas.resourceReader.open("/scene.bin");
         }

         // The pack is closed and dropped right after this one read, so a later call opens it
         // again.
         this.sceneBytes = canvas.resourceReader.readEntry("scene/menu.txt");
         canvas.resourceReader.close();
         canvas.resourceReader = null;
         // The raw bytes and then the text are nulled once the tokenizer holds them, so only the
         // tokenizer keeps the script.
         this.menuText = new String(this.sceneBytes, "UTF-8");
         this.sceneBytes = null;
         this.menuParser = new TextTokenizer(this.menuText, " \t\n\r\f", "");
         this.menuText = null;
         // The first token is skipped and the second is only printed, so update starts at the
         // third token.
         this.menuParser.nextToken();
         System.out.println(this.menuParser.nextToken());
         this.menuLoaded = true;
         this.state = -1;
      } catch (Exception e) {
         // On failure, state stays as it was and menuLoaded stays false, so update reads no
         // script.
         System.out.println("读取菜单文本失败" + e.toString());
      }
   }

   /**
    * Stops and releases the sound player if one exists, and drops the overlay, tokenizer and all
    * menu images.
    */
   public final void releaseResources() {
      if(canvas.overlay != null) {
         canvas.overlay = null;
      }

      if(this.menuParser != null) {
         this.menuParser = null;
      }

      this.bgImage = null;
      this.mountainImage = null;
      this.monsterImage = null;
      this.shopImage = null;
      this.cloudImage = null;
      if(canvas.soundPlayer != null) {
         canvas.soundPlayer.halt();
         canvas.soundPlayer.release();
      }

   }

   public final void update() {
      try {
         switch(this.state) {
         case -1:
            // One script command runs per call, then a 100 ms sleep and a gc, so loading is spread
            // over frames while the overlay shows; an unrecognised token is just consumed.
            if(this.menuLoaded) {
               this.command = this.menuParser.nextToken();
               System.out.println(this.command + "kkkkkkkkkkk");
               if(this.command.equals("LoadBK")) {
                  try {
                     // Each Load command takes the next token as a file name under /image/; the
                     // background is centred, e.g. a 240x160 image gets imageX 40 and imageY 40.
                     this.bgImage = Tools.loadImage("/image/" + this.menuParser.nextToken());
                     this.imageX = (320 - this.bgImage.getWidth()) / 2;
                     this.imageY = (240 - this.bgImage.getHeight()) / 2;
                  } catch (Exception e) {
                     System.out.println("loadBK" + e.toString());
                  }
               } else if(this.command.equals("LoadCV")) {
                  try {
                     this.cloudImage = Tools.loadImage("/image/" + this.menuParser.nextToken());
                     this.imageX = (320 - this.bgImage.getWidth()) / 2;
                     this.imageY = (240 - this.bgImage.getHeight()) / 2;
                  } catch (Exception e) {
                     System.out.println("LoadCV" + e.toString());
                  }
               } else if(this.command.equals("LoadMT")) {
                  try {
                     this.mountainImage = Tools.loadImage("/image/" + this.menuParser.nextToken());
                  } catch (Exception e) {
                     System.out.println("LoadMT" + e.toString());
                  }
               } else if(this.command.equals("LoadMS")) {
                  try {
                     this.monsterImage = Tools.loadImage("/image/" + this.menuParser.nextToken());
                  } catch (Exception e) {
                     System.out.println("LoadMS" + e.toString());
                  }
               } else if(this.command.equals("LoadST")) {
                  try {
                     this.shopImage = Tools.loadImage("/image/" + this.menuParser.nextToken());
                  } catch (Exception e) {
                     System.out.println("LoadST" + e.toString());
                  }
               } else if(this.command.equals("End")) {
                  // 菜单加载完成：根据返回标记决定直接进入菜单选择或先显示封面
                  if(returnToMenu) {
                     returnToMenu = false;
                     this.state = 1;
                  } else {
                     this.state = 0;
                  }
                  // Loader state is cleared and the overlay dropped before menu music starts, so
                  // the -1 branch stops reading tokens.
                  this.menuLoaded = false;
                  canvas.overlay = null;
                  this.menuParser = null;
                  this.command = null;
                  Tools.playMusic(true, this.canvas, "/mid/menu.mid");
               }

               Thread.sleep(100L);
               System.gc();
            }
            break;
         case 0:
            ++this.animTick;
            if(this.animTick > 20) {
               this.animTick = 0;
            }
            break;
         case 1:
            return;
         case 2:
         default:
            break;
         case 3:
            // New game arrives here with only paused set; continue arrives with paused and
            // returnAfterMenu set, so loadCharacterData runs once for each flag before loadGame.
            if(canvas.paused) {
               canvas.loadCharacterData();
            }

            if(canvas.returnAfterMenu) {
               canvas.loadCharacterData();
               canvas.loadGame();
            }

            // Hides the menu, since the page switch below replaces it.
            this.hidden = true;
            if(canvas.paused && canvas.returnAfterMenu) {
               canvas.goToPage(canvas.scene);
               canvas.paused = false;
               canvas.returnAfterMenu = false;
            } else {
               // The new-game path resets game data and opens the movie, clearing paused but not
               // returnAfterMenu.
               GameData.resetData();
               canvas.goToPage(canvas.movie);
               canvas.paused = false;
            }
         }
      } catch (Exception e) {
         System.out.println("更新Menu类失败" + e.toString());
      }

      return;
   }

   /**
    * -6 and -7 first send keyReleased(109) to the canvas and then fall through to normal handling.
    */
   public final void keyPressed(int keyCode) {
      switch(keyCode) {
      case -7:
      case -6:
         this.canvas.keyReleased(109);
      default:
         // While the invalid-record label shows, a key press only dismisses it.
         if(this.showInvalid) {
            this.showInvalid = false;
            this.invalidTimer = 0;
         } else {
            switch(this.state) {
            // Any key leaves the cover for the list.
            case 0:
               this.state = 1;
               this.animTick = 0;
               break;
            case 1:
               // -6, 103 and -5 confirm the highlighted entry; after any confirm, keyReleased(109)
               // is sent to the canvas.
               switch(keyCode) {
               case -6:
               case 103:
               case -5:
                  switch(this.menuIndices[this.selectedIndex]) {
                  case 0:
                     // 开始游戏 -> 跳到开场电影
                     canvas.paused = true;
                     canvas.movie.resourceName = "movie_1.txt";
                     this.state = 3;
                     canvas.overlay = new LoadingScreen();
                     break;
                  case 1:
                     // 继续游戏 -> 读取存档并加载
                     RecordStore store = null;
                     try {
                        // The store is opened with create set, so a missing store is created
                        // empty, reports 0 records and shows the invalid-record label; open errors
                        // are ignored and finally closes the store.
                        store = RecordStore.openRecordStore(canvas.saveName, true);
                        if(store.getNumRecords() > 0) {
                           canvas.paused = true;
                           canvas.returnAfterMenu = true;
                           this.state = 3;
                           canvas.overlay = new LoadingScreen();
                        } else {
                           this.showInvalid = true;
                        }
                     } catch (Exception e) {
                     } finally {
                        try {
                           if(store != null) {
                              store.closeRecordStore();
                           }
                        } catch (Exception e) {
                           ;
                        }

                     }
                     break;
                  case 2:
                     // The current music setting is copied before state 2, where handleKey decides
                     // when to return to the list.
                     Tools.musicOnSaved = Tools.musicOn;
                     this.state = 2;
                     break;
                  case 3:
                     // 帮助
                     canvas.soundPlayer.halt();
                     canvas.soundPlayer.release();
                     // A new help screen is built only when helpScreen is null.
                     if(canvas.helpScreen == null) {
                        canvas.helpScreen = new HelpScreen(canvas, "help/help.txt");
                        HelpScreen.loaded = false;
                     }
                     break;
                  case 4:
                     // 关于
                     canvas.soundPlayer.halt();
                     canvas.soundPlayer.release();
                     if(canvas.helpScreen == null) {
                        canvas.helpScreen = new HelpScreen(canvas, "help/about.txt");
                        HelpScreen.loaded = false;
                     }
                     break;
                  case 5:
                     // 退出游戏
                     Midlet.exit();
                  }

                  canvas.keyReleased(109);
                  break;
               case -2:
               case 98:
                  // Down wraps from the last row to row 0 and up wraps from row 0 to the last.
                  ++this.selectedIndex;
                  if(this.selectedIndex >= this.menuIndices.length) {
                     this.selectedIndex = 0;
                  }
                  break;
               case -1:
               case 116:
                  --this.selectedIndex;
                  if(this.selectedIndex < 0) {
                     this.selectedIndex = this.menuIndices.length - 1;
                  }
                  break;
               }
               break;
            case 2:
               if(canvas.tools.handleKey(keyCode, "/mid/menu.mid")) {
                  this.state = 1;
               }
            }
         }
      }

   }
}
