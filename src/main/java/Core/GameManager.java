/*
 * Acts as the game's canvas and central hub: it keeps up to ten screen pages, switches between
 * them, and runs a loop thread that updates and repaints at a fixed minimum frame time. It also
 * routes key presses to whichever layer is open, loads the hero, item and skill tables from a
 * resource pack, and saves or restores progress in a record store. The constructor registers the
 * pages and opens the logo page, startLoop starts run, and each frame performs any deferred page
 * switch, updates one layer, then repaints. The overlay fields (helpScreen, menu, battle, dialog)
 * decide who is updated, painted and given keys while they are non-null, and updating, switching
 * and pendingPage keep page switches out of the middle of an update. loadCharacterData must have
 * filled the tables before the list methods, saveGame or loadGame index them.
 */
package Core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import unnamed.ShoeItem;
import unnamed.ArmorItem;
import unnamed.BattleScene;
import unnamed.CharacterMenu;
import unnamed.DialogRunner;
import unnamed.Equipment;
import unnamed.GameData;
import unnamed.HelpScreen;
import unnamed.ItemSlot;
import unnamed.LogoScreen;
import unnamed.MenuScreen;
import unnamed.MovieScreen;
import unnamed.Player;
import unnamed.Scene;
import unnamed.Skill;
import unnamed.WeaponItem;
import unnamed.UsableItem;
import unnamed.Tools;
import unnamed.OrnamentItem;
import unnamed.WorldScene;

/**
 * Implements Runnable so that run is the body of the loop thread that startLoop creates.
 */
public final class GameManager extends Canvas implements java.lang.Runnable
{
	/** 游戏主界面MIDLET */
	public Midlet midlet;
	/** 自身引用 */
	private GameManager self = this;
	/** 音频播放器 */
	public SoundPlayer soundPlayer;
	/**
	 * Built with a reference back to this manager, so it can reach the shared state below.
	 */
	public Tools tools;
	/** 按键标志位 */
	private int lastKey = 0;
	/** 转换页面标志 */
	private byte pendingPage = -1;
	/** 帧率控制 */
	private long frameStartTime = 0L;
	/**
	 * Paired with frameStartTime in run to pad each frame up to the minimum frame time.
	 */
	private long frameEndTime = 0L;
	/** 线程 */
	private Thread gameThread = null;
	/** 页面状态 */
	private byte state = 0;
	/** UI是否准备完成 */
	private boolean ready = false;
	/** ui数组 */
	private BaseScreen[] pages = new BaseScreen[10];
	/** 当前ui */
	private BaseScreen currentPage = null;
	/** 运行状态 */
	private boolean running = true;
	/** 更新进行 */
	private boolean updating = false;
	/** 页面切换中 */
	private boolean switching = false;
	/** 绘制标志 */
	private boolean painting = false;
	/**系统字体*/
	public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	
	/** 五个页面：Logo、菜单、场景、世界地图、动画 */
	public LogoScreen logoScreen;
	public MenuScreen menuScreen;
	public Scene scene;
	public WorldScene worldScreen;
	public MovieScreen movie;
	/** 帮助界面对象 */
	public HelpScreen helpScreen;
	/** 菜单加载对象 */
	public LoadingScreen overlay;
	/** 资源读取 */
	public ResourcePack resourceReader;
	/** 角色位置 */
	public Player player;
	/** 角色数据 */
	public Equipment[] heroes;
	/** 道具数据 */
	public UsableItem[] items;
	/** 武器数据 */
	public WeaponItem[] weapons;
	/** 防具数据 */
	public ArmorItem[] armors;
	/** 鞋子数据 */
	public ShoeItem[] shoes;
	/** 饰品数据 */
	public OrnamentItem[] ornaments;
	/** 技能数据 */
	public Skill[] skills;
	
	/** 菜单 */
	public CharacterMenu menu;
	/** 会话层 */
	public DialogRunner dialog;
	/** 战斗场景 */
	public BattleScene battle;
	
	/** 返回主界面判断 */
	public boolean returnToMain;
	public boolean paused;
	/** 返回场景判断 */
	public boolean returnAfterMenu;
	public boolean dirty;
	
	/** 当前运行线程 */	
	private Thread runnerThread;
	
	/**
	 * Number of meaningful entries at the front of savedIndexes, set by the most recent list
	 * method.
	 */
	public byte savedCount;
	/**
	 * Holds the kind values of the entries that passed the last list filter; it is sized to the
	 * whole table, so only the first savedCount entries are valid, and each list call replaces it.
	 */
	public byte[] savedIndexes;
	
	/* *************  保存记录  *************** */
	public String saveName = "RPGGAME";
	
	public GameManager(Midlet midlet)
	{
		this.midlet = midlet;
		soundPlayer = new SoundPlayer();//音频播放器
		tools = new Tools(this);
		// Empties every slot so registerPage fills them from slot 0 upward.
		for(byte index = 0; index < 10; index++)//清空UI界面
			pages[index] = null;
		state = 0;//初始化ui状态
		try
	    {
				logoScreen = new LogoScreen();//创建Logo界面
				menuScreen = new MenuScreen();//创建菜单界面
				scene = new Scene();//创建场景界面
				
				worldScreen = new WorldScene();//创建大地图界面
				
				movie = new MovieScreen();//创建动画界面
				
				// registerPage takes the first empty slot, so this call order fixes the pageId
				// values 0 to 4 that switchPage searches by.
				registerPage(logoScreen);//Logo界面 （序号：0）
				registerPage(menuScreen);//菜单界面 （序号：1）
				registerPage(scene);//场景界面 （序号：2）
				
				registerPage(worldScreen);//世界地图界面（序号：3)
				
				registerPage(movie);//动画界面（序号：4）
				
				// At construction updating is false, so the switch happens at once: the logo page
				// creates its resources and state becomes 4.
				goToPage(logoScreen);//跳转到初始界面
	    }
			catch(Exception e)
	    {
				System.out.println("初始化UI失败"+e.toString());
	    }
			// Makes sure the first paint call is not skipped by the reentry guard.
			painting = false;
	}
	/** 注册UI页面 */
	public final void registerPage(BaseScreen page)
	{
		int found = 0;
		try
    {
      // Scans for the first empty slot; when all ten are taken the loop ends and the page is not
      // registered.
      for(byte index = 0; index < 10; index++)
      {
        if(pages[index] == null)
        {
          pages[index] = page;
          // The page's id equals its slot index, and pages reach back to this canvas through the
          // canvas field.
          pages[index].pageId = index;
          pages[index].canvas = this;
          return;
        }
      }
    }
		catch(Exception e)
    {
      System.out.println("增加UI: " + e.toString());
      return;
    }
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/** 跳转页面 */
	public final void goToPage(BaseScreen page)
	{
		// Every switch goes through the page's id rather than the object, so the page must have
		// been registered first.
		switchPage(page.pageId);
	}
	/** 切换界面*/
	private void switchPage(byte no)
	{
		try
    {
      // A request that arrives while another switch is running is dropped, not queued.
      if(switching)//页面切换中则返回
      {
        return;
      }
      System.gc();
      // goToPage called from inside an update (menu close, battle end) lands here. The switch is
      // stored and performed at the top of the next frame, not in the middle of an update.
      if(updating)//更新中则延后切换
      {
        // Several requests during one update overwrite each other, so only the last is performed
        // at the next frame.
        pendingPage = no;
        return;
      }
      switching = true;
      int index = 0;
      // When no slot holds the requested id, index stays 0 and the page in slot 0 is opened.
      for(int i = 0; i < 10; i++)//查找目标页面
      {
        if((pages[i] != null) && (pages[i].pageId == no))
        {
          index = i;
          Thread.sleep(30);
          break;
        }
      }
      if(currentPage != null)//当前页面不为空
      {
        // The old page frees its resources before the new one creates its own, so at most one page
        // holds them at a time.
        currentPage.releaseResources();//当前页面资源释放
        currentPage = null;
        System.gc();//垃圾处理
      }
      if(pages[index] != null)
      {
        currentPage = null;//新的UI页面设置
        currentPage = pages[index];
        // Flags are cleared only after createResources returns; lastKey is reset so a key held
        // across the switch does not block the next press, and state 4 enables page painting and
        // key handling.
        currentPage.createResources();//UI创建资源
        switching = false;
        pendingPage = -1;
        lastKey = 0;
        state = 4;//设置页面状态
        System.gc();
      }
      else
      {
        // Reached when the chosen slot is empty; the catch below logs it.
        throw new NullPointerException("ui转换页面空指针错误");
      }
    } catch(Exception e)
    {
      // A failed switch must not block the switches that follow.
      switching = false;
      System.out.println("切换页面失败" + e.toString());
    } 
    
	}
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/** 进行渲染图形 */
	public final void paint(Graphics g)
	{
		// Guards against reentrant paint calls; the finally block clears the flag even when
		// drawing throws.
		if(painting)
		{
			return;
		}
		painting = true;
		try
    {
      g.setFont(defaultFont);
      // During a switch no page content is drawn, only the black borders below.
      if(!switching)
      {
    	  if(state == 3)//中断状态
          {
            // The game area is a fixed 320 by 240 region at the top left of the screen.
            g.setClip(0, 0, 320, 240);//设置绘制UI
            g.setColor(13169);
            g.fillRect(0, 0, 320, 240);
            g.setColor(255, 255, 255);
            // Anchor 17 is Graphics.HCENTER plus Graphics.TOP, so the text is centred on x 160,
            // the middle of the game area.
            g.drawString("按任意键返回", 160, 109, 17);
            
          }
          else if(state == 4)//页面状态
          {
            g.setClip(0, 0, 320, 240);
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            
            // Paint priority is help, then battle, then page with dialog and menu drawn
            // over it. Key priority below differs: the menu comes before the battle and the
            // dialog.
            if(helpScreen != null)//帮助界面
            {
              helpScreen.paint(g);
            }
            else if(battle != null)//战斗场景
            {
              battle.render(g);//绘制战斗
            }
            else
            {
              // The page is drawn first, then the dialog over it, then the menu on top of both.
              currentPage.paint(g);
              if(dialog != null)//会话界面
              {
                dialog.paint(g);
              }
              if(menu != null)
              {
                menu.paint(g);
              }
            }
          }
      }
      // Resets the clip to the full screen and paints black over everything right of x 320 and
      // below y 240. For a 360 by 640 screen this fills (0, 240, 380, 400) and (320, 0, 60, 640).
      g.setClip(0, 0, getWidth(), getHeight());
      g.setColor(0);
      g.fillRect(0, 240, getWidth() + 20, getHeight() - 240);
      g.fillRect(320, 0, getWidth() + 20 - 320, getHeight());
    } 
		catch(Exception e)
    {
      System.out.println("Manager--Paint" + e.toString());
    } finally
    {
      painting = false;
    }
	}
	
	public final void keyPressed(int keyCode)
	{
		// The soft keys first send a release of code 109, which clears lastKey and forwards that
		// release to the current page, before the soft key code itself is handled below.
		switch(keyCode)
    {
    case -7://软键
    case -6:
      self.keyReleased(109);
      break;
	}
		try
    {
      if(109 == keyCode)
      {
        System.gc();
      }
      // While lastKey is non-zero a key is still held, so further presses are ignored until
      // keyReleased clears it; each press and release pair is handled once.
      if(lastKey != 0)
      {
        return;
      }
      // Stored before the checks below, so even a press dropped during a switch blocks others
      // until it is released.
      lastKey = keyCode;
      // Presses during a switch or while one is pending are dropped.
      if((currentPage == null) || switching || (pendingPage != -1))
      {
        return;
      }
      if(state == 3)//发生中断
      {
        // The resuming key is not forwarded to any layer; music restarts only when the player's
        // loops value is -1, replaying its resourcePath with the same loop count.
        if((soundPlayer != null) && (soundPlayer.loops == -1))
        {
          soundPlayer.play(soundPlayer.resourcePath, soundPlayer.loops);
        }
        state = 4;
      }
      else if(state == 4)//页面状态
      {
        // Exactly one receiver gets the key, in the order help, menu, battle, dialog, page.
        if(helpScreen != null)//画面状态
        {
          helpScreen.handleKey(keyCode);
        }
        else if(menu != null)//进行菜单层
        {
          menu.handleKey(keyCode);
        }
        else if(battle != null)//战斗场景
        {
          battle.keyPressed(keyCode);
        }

        else if(dialog != null)//进行会话层
        {
          dialog.onKey(keyCode);
        }
        else//渲染UI界面
        {
          currentPage.keyPressed(keyCode);
        }
      }
    } 
		catch(Exception e)
    {
      System.out.println("按键处理失败" + e.toString());
      return;
    }
	}
	/** 释放按键 */
	public final void keyReleased(int keyCode)
	{
		try
    {
      // Clearing lastKey is what lets keyPressed accept the next press.
      lastKey = 0;
      if(currentPage != null)
      {
        currentPage.keyReleased(keyCode);
      }
    }
		catch(Exception e)
    {
      System.out.println("KeyReleased Error");
    }
	}
	
	
	/** 进行新的线程启动 */
	public final void startLoop()
	{
		// A thread is created only when none exists; since stopLoop clears gameThread, a later
		// startLoop gets a fresh thread, while a second start of the same thread would throw
		// IllegalThreadStateException.
		if(gameThread == null)
		{
			gameThread = new Thread(this);
		}
		gameThread.start();
	}
	/** 停止主循环 */
	public final void stopLoop()
	{
		// Clearing gameThread is what ends the loop in run. soundPlayer becomes null, which is why
		// hideNotify checks it.
		running = false;
		 if(gameThread != null)
	    {
	      gameThread = null;
	    }
	    // Halted before the field is cleared; keyPressed also checks soundPlayer for null before
	    // replaying music.
	    soundPlayer.halt();
	    soundPlayer = null;
	}
	/** 主循环 */
	public final void run()
	{
		// The loop continues only while this thread is still the one stored in gameThread, so
		// clearing or replacing gameThread ends it after the current frame.
		runnerThread = Thread.currentThread();
    try
    {
      while(gameThread == runnerThread)
      {
        // Performed before updating is set, so switchPage carries out the switch instead of
        // deferring it again.
        if(pendingPage != -1)
        {
          switchPage(pendingPage);
          // Also cleared after a failed switch, so the same request is not retried every frame.
          pendingPage = -1;
        }
        updating = true;
        frameStartTime = System.currentTimeMillis();
        GameManager manager = this;
        // Logs every frame while resourceReader is set, which loadCharacterData does between
        // opening and closing the pack.
        if(manager.resourceReader != null)
        {
        	System.out.println("Package开启中");
        }
        try
        {
          // Nothing is updated while the canvas is interrupted (state 3) or no page is open.
          if((manager.currentPage != null) && (manager.state != 3))
          {
          // Only one overlay is updated per frame, in the order help, menu, battle. The
          // current page updates only when none of them is open, together with an open dialog.
          if(manager.helpScreen != null)
          {
        	  // While help is open and not exiting, nothing else is updated this frame.
        	  if(manager.helpScreen.exitRequested)
              {
                manager.helpScreen.dispose();
                manager.helpScreen = null;
                System.gc();
                if(!HelpScreen.loaded)
                {
                  // Menu music is restarted only when HelpScreen.loaded is false.
                  Tools.playMusic(true, manager.self, "/mid/menu.mid");
                }
              }
    
          }//画面状态
          else if(manager.menu != null)
          {
            if(manager.menu.exitRequested)
            {
              manager.menu.releaseImage();
              manager.menu = null;
              // goToPage is deferred here because updating is true, so the scene opens at the
              // start of the next frame; the flag is cleared either way.
              if(manager.returnAfterMenu)
              {
                manager.goToPage(manager.scene);
                manager.returnAfterMenu = false;
              }
              System.gc();
            }
            else if(manager.menu.helpRequested)//帮助状态
            {
              // The menu is dropped and the menu page opened, again as a deferred switch.
              MenuScreen.returnToMenu = true;
              manager.menu.releaseImage();
              manager.menu = null;
              manager.goToPage(manager.menuScreen);
            }
            else
            {
              manager.menu.update();
            }
          }
          else if(manager.battle != null)//战斗窗口
          {
            if(manager.battle.finished)
            {
              manager.battle.dispose();
              manager.battle = null;
              // When the battle finishes, returns to the menu page once, then clears the
              // flag. Otherwise the scene's music, halted by the battle, plays again.
              if(manager.returnToMain)
              {
                manager.goToPage(manager.menuScreen);
                manager.returnToMain = false;
              }
              else
              {
                // The battle halted the scene music, so it is restarted from scene.musicPath.
                Tools.playMusic(true, manager.self, manager.scene.musicPath);
              }
              System.gc();
            }
            else
            {
              manager.battle.update();
            }
          }
          else//会话层
          {
            if(manager.dialog != null)
            {
              // An ended dialog is released; otherwise it updates, and in both cases the page
              // below still updates in the same frame.
              if(manager.dialog.ended)
              {
                manager.dialog.release();
                manager.dialog = null;
                System.gc();
              }
              else
              {
                manager.dialog.update();
              }
            }
            manager.currentPage.update();//UI中进行更新
          }
          }
        }
        catch(Exception e)
        {
          System.out.println("更新错误" + e.toString() + manager.currentPage.getClass().getName());
        }
        // serviceRepaints blocks until the pending paint has run, so painting finishes before the
        // next update starts.
        repaint();
        serviceRepaints();
        frameEndTime = System.currentTimeMillis();
        // Pads each frame to at least 83 ms; a frame that took 30 ms sleeps 53 ms, and one that
        // took 90 ms does not sleep.
        if(frameEndTime - frameStartTime < 83L)
        {
          Thread.sleep(83L - (frameEndTime - frameStartTime));
        }
        // updating stays true through paint and sleep, so goToPage calls from key handlers in that
        // window are deferred too.
        updating = false;
      }
    }
    catch(Exception e)
    {
      // Any exception that escapes the frame, such as an interruption of sleep, ends the loop
      // thread.
      e.printStackTrace();
    }
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	public final void hideNotify()
	{
		// running makes repeated hide calls do nothing; when a switch is in progress it is cleared
		// but the state is left as is.
		if(!running)
		{
			return;
		}
		running = false;
		if(switching)
		{
			return;
		}
		if(lastKey != 0)
		{
			// Releases a held key so the page does not see it as stuck when play resumes.
			keyReleased(lastKey);
		}
		// State 3 makes paint show the return prompt and makes the next key press resume play.
		state = 3;
		if(soundPlayer != null)
		{
			// keyPressed replays the sound on resume when it was looping.
			soundPlayer.release();
		}
	}
	
	public final void showNotify()
	{
		// Only resets running and the held key; the state stays 3 until a key is pressed.
		if(running)
		{
			return;
		}
		running = true;
		lastKey = 0;
		if(switching)
		{
			return;
		}
	}
	
	/** 读取角色数据 */
	public final void loadCharacterData()
	{
		try
    {
      System.out.println("读取角色数据");
      // Opens the pack, reads one text entry and parses it as a single token stream in a fixed
      // order, so a missing or extra token shifts every later field.
      resourceReader = new ResourcePack();
      resourceReader.open("/help.bin");
      player = new Player(this);
      byte[] buffer = resourceReader.readEntry("help/player.txt") ;//读取打包文件
      String text = new String(buffer, "UTF-8");
      TextTokenizer tokenizer = new TextTokenizer(text, " \t\n\r\f", "");
      // The first token is skipped.
      tokenizer.nextToken();//跳过首个记号
      if(heroes != null)//清除旧角色数据
      {
        heroes = null;
      }
      // Exactly three heroes are read, which saveGame and loadGame also assume.
      heroes = new Equipment[3];//创建三个角色人物
      for(int i = 0; i < 3; i++)
      {
        heroes[i] = new Equipment(this);
        heroes[i].index = ((byte) i);//赋值
        heroes[i].name = tokenizer.nextToken();
        heroes[i].heroClass = Byte.parseByte(tokenizer.nextToken());
        // Class codes 0, 1 and 2 get a display name; any other code leaves className unassigned.
        switch(heroes[i].heroClass)
        {
        case 0:
          heroes[i].className = "剑客";
          break;
        case 1:
          heroes[i].className = "弓箭手";
          break;
        case 2:
          heroes[i].className = "魔法师";
          
          break;
        }
        heroes[i].inParty = ((byte) Byte.parseByte(tokenizer.nextToken()));
        heroes[i].level = ((byte) Byte.parseByte(tokenizer.nextToken()));
        heroes[i].hp = Short.parseShort(tokenizer.nextToken());
        heroes[i].maxMp = Short.parseShort(tokenizer.nextToken());
        heroes[i].vitality =Short.parseShort(tokenizer.nextToken());
        heroes[i].speed = Short.parseShort(tokenizer.nextToken());
        heroes[i].magic = Short.parseShort(tokenizer.nextToken());
        heroes[i].spirit =  Short.parseShort(tokenizer.nextToken());
        heroes[i].strength =  Short.parseShort(tokenizer.nextToken());
        heroes[i].weaponSlot = ((byte) Byte.parseByte(tokenizer.nextToken()));
        heroes[i].armorSlot = ((byte) Byte.parseByte(tokenizer.nextToken()));
        heroes[i].shoeSlot = ((byte) Byte.parseByte(tokenizer.nextToken()));
        heroes[i].accessorySlot = ((byte) Byte.parseByte(tokenizer.nextToken()));
        heroes[i].portraitName = tokenizer.nextToken();
        System.out.println(heroes[i].portraitName);
        
        // Each hero takes 18 tokens plus one per skill id; with a count of 2 that is 20 tokens.
        int skillNo = Integer.parseInt(tokenizer.nextToken());
        // When the count is 0 skillIds is not assigned here.
        if(skillNo != 0)
        {
          heroes[i].skillIds = new byte[skillNo];
          for(int k = 0; k < skillNo; k++)
          {
            heroes[i].skillIds[k] = ((byte) Byte.parseByte(tokenizer.nextToken()));
            System.out.println(heroes[i].skillIds[k]);
          }
        }
        // A separate token read after the ids, not derived from the count above.
        heroes[i].skillCount = ((byte) Byte.parseByte(tokenizer.nextToken()));
        System.out.println("技能数目：  " + heroes[i].skillCount);
      }
      if(items != null)//读取道具状态
      {
        items = null;
      }
      // Each table starts with its own entry count.
      int numP1 = Integer.parseInt(tokenizer.nextToken());
      items = new UsableItem[numP1];
      for(int m = 0; m < numP1; m++)
      {
        items[m] = new UsableItem();
        items[m].kind = ((byte) Byte.parseByte(tokenizer.nextToken()));
        items[m].name = tokenizer.nextToken();
        items[m].value = Short.parseShort(tokenizer.nextToken());
        items[m].count = ((byte) Byte.parseByte(tokenizer.nextToken()));
        items[m].slot = ((byte) Byte.parseByte(tokenizer.nextToken()));
        items[m].hpRestore = Short.parseShort(tokenizer.nextToken());
        items[m].mpRestore = Short.parseShort(tokenizer.nextToken());
        items[m].description = tokenizer.nextToken();
        System.out.println(items[m].description);
      }
      if(weapons != null)//读取武器状态
      {
        weapons = null;
      }
      int numP2 = Integer.parseInt(tokenizer.nextToken());
      weapons = new WeaponItem[numP2];
      for(int no=0; no < numP2; no++)
      {
        weapons[no] = new WeaponItem();
        weapons[no].kind = ((byte) Byte.parseByte(tokenizer.nextToken()));
        weapons[no].name = tokenizer.nextToken();
        weapons[no].value = Short.parseShort(tokenizer.nextToken());
        weapons[no].count = ((byte) Byte.parseByte(tokenizer.nextToken()));
        weapons[no].slot = ((byte) Byte.parseByte(tokenizer.nextToken()));
        weapons[no].flags = ((byte) Byte.parseByte(tokenizer.nextToken()));
        weapons[no].attack = Short.parseShort(tokenizer.nextToken());
        // One weapon token is parsed and discarded; it must still be present to keep the fields
        // after it aligned.
        Short.parseShort(tokenizer.nextToken());
        weapons[no].description = tokenizer.nextToken();
        System.out.println(weapons[no].description);
      }
      if(armors != null)//读取装备状态
      {
        armors = null;
      }
      int numP3 = Integer.parseInt(tokenizer.nextToken());
      armors = new ArmorItem[numP3];
      for(int no=0; no < numP3; no++)
      {
        armors[no] = new ArmorItem();
        armors[no].kind = ((byte) Byte.parseByte(tokenizer.nextToken()));
        armors[no].name = tokenizer.nextToken();
        armors[no].value = Short.parseShort(tokenizer.nextToken());
        armors[no].count = ((byte) Byte.parseByte(tokenizer.nextToken()));
        armors[no].slot = ((byte) Byte.parseByte(tokenizer.nextToken()));
        armors[no].flags = ((byte) Byte.parseByte(tokenizer.nextToken()));
        armors[no].defense = Short.parseShort(tokenizer.nextToken());
        armors[no].weight = Short.parseShort(tokenizer.nextToken());
        armors[no].description = tokenizer.nextToken();
        System.out.println(armors[no].description);
      }
      if(shoes != null)//读取鞋子状态
      {
        shoes = null;
      }
      int numP4 = Integer.parseInt(tokenizer.nextToken());
      shoes = new ShoeItem[numP4];
      for(int m = 0; m < numP4; m++)
      {
        shoes[m] = new ShoeItem();
        shoes[m].kind = ((byte) Byte.parseByte(tokenizer.nextToken()));
        shoes[m].name = tokenizer.nextToken();
        shoes[m].value = Short.parseShort(tokenizer.nextToken());
        shoes[m].count = ((byte) Byte.parseByte(tokenizer.nextToken()));
        shoes[m].slot = ((byte) Byte.parseByte(tokenizer.nextToken()));
        shoes[m].flags = ((byte) Byte.parseByte(tokenizer.nextToken()));
        shoes[m].effect = Short.parseShort(tokenizer.nextToken());
        shoes[m].description = tokenizer.nextToken();
        System.out.println(shoes[m].description);
      }
      if(ornaments != null)//读取饰品状态
      {
        ornaments = null;
      }
      int num4 = Integer.parseInt(tokenizer.nextToken());
      ornaments = new OrnamentItem[num4];
      for(int no=0; no < num4; no++)
      {
        ornaments[no] = new OrnamentItem();
        ornaments[no].kind = ((byte) Byte.parseByte(tokenizer.nextToken()));
        ornaments[no].name = tokenizer.nextToken();
        ornaments[no].value = Short.parseShort(tokenizer.nextToken());
        ornaments[no].count = ((byte) Byte.parseByte(tokenizer.nextToken()));
        ornaments[no].slot = ((byte) Byte.parseByte(tokenizer.nextToken()));
        ornaments[no].flags = ((byte) Byte.parseByte(tokenizer.nextToken()));
        ornaments[no].attack = Short.parseShort(tokenizer.nextToken());
        ornaments[no].range = Short.parseShort(tokenizer.nextToken());
        ornaments[no].durability = Short.parseShort(tokenizer.nextToken());
        ornaments[no].luck = Short.parseShort(tokenizer.nextToken());
        ornaments[no].speed = Short.parseShort(tokenizer.nextToken());
        ornaments[no].agility = Short.parseShort(tokenizer.nextToken());
        ornaments[no].description = tokenizer.nextToken();
        System.out.println(ornaments[no].description);
      }

      if(skills != null)
      {
    	  skills = null;
      }
      int numP5 = Integer.parseInt(tokenizer.nextToken());
      skills = new Skill[numP5];
      for(int no=0; no < numP5; no++)
      {
    	  skills[no] = new Skill(this);
    	  skills[no].kind = ((byte) Byte.parseByte(tokenizer.nextToken()));
    	  skills[no].name = tokenizer.nextToken();
    	  skills[no].type = ((byte) Byte.parseByte(tokenizer.nextToken()));
    	  skills[no].mpCost = Short.parseShort(tokenizer.nextToken());
    	  skills[no].power = Short.parseShort(tokenizer.nextToken());
          skills[no].frameDelay = ((byte) Byte.parseByte(tokenizer.nextToken()));
          skills[no].loopCount = ((byte) Byte.parseByte(tokenizer.nextToken()));
    	  skills[no].imageName = tokenizer.nextToken();
          skills[no].description = tokenizer.nextToken();
        System.out.println(skills[no].description);
      }
      // Runs only after every table is parsed, on each hero in turn.
      for(int no=0; no < heroes.length; no++)
      {
        heroes[no].setup();
        heroes[no].resetData();
      }
      // Only the success path closes the pack and clears resourceReader; a parse error goes
      // straight to the catch.
      resourceReader.close();
      resourceReader = null;
      System.gc();
    }
		catch(Exception e)
    {
      System.out.println("读取角色数据失败" + e.toString());
    }
	}
	
	/** 建立队伍列表  */
	public final void buildPartyList()
	{
		// GameData.partyIndexes receives the indexes of heroes with inParty 1, in hero order, and partyCount
		// becomes the party size. For example, heroes 0 and 2 in the party give partyIndexes[0]=0,
		// partyIndexes[1]=2 and partyCount=2.
		GameData.partyCount = 0;
	    // Entries of partyIndexes past partyCount keep their previous values.
	    for(int no = 0; no < heroes.length; no++)
	    {
	     if(heroes[no].inParty == 1)
	     {
	       GameData.partyIndexes[GameData.partyCount++] = heroes[no].index;//加入队伍
	     }
	   }
	}
	
	
	/* *************  数据列表库  *************** */
	/** 列出指定类别的拥有武器 */
	public final ItemSlot[] listOwnedWeaponsOfKind(byte column1)
	{
		// Fills savedIndexes with the kind of each weapon whose flags equal the argument and whose
		// count is positive, and returns the whole table. For counts {0, 2, 1} and kinds {0, 1, 2}
		// with matching flags, savedIndexes starts {1, 2} and savedCount is 2.
		savedCount = 0;
	    savedIndexes = null;
	    savedIndexes = new byte[weapons.length];
	    for(int m = 0; m < weapons.length; m++)
	    {
	       if((weapons[m].flags == column1) && (weapons[m].count > 0))//存储储存武器的索引值
	       {
	         savedIndexes[savedCount++] = weapons[m].kind;//列表拥有武器
	       }
	    }
	    return weapons;
	}
	
	/** 列出所有的拥有武器 */
	
	public final ItemSlot[] listOwnedWeapons()
	{
		// Same pattern without the flags filter: every weapon with a positive count is listed.
		savedCount = 0;
	    savedIndexes = null;
	    savedIndexes = new byte[weapons.length];
	    for(int m = 0; m < weapons.length; m++)
	    {
	       if(weapons[m].count > 0)
	       {
	         savedIndexes[savedCount++] = weapons[m].kind;
	       }
	    }
	    return weapons;
	}
	
	/** 列出指定类别的拥有装备 */
	public final ItemSlot[] listOwnedArmorsOfKind(byte column1)
	{
		// Matches armors on flags and a positive count, like the weapon version.
		savedCount = 0;
		savedIndexes = null;
		savedIndexes = new byte[armors.length];
	    for(int m = 0; m < armors.length; m++)
	    {
	      if((armors[m].flags == column1) && (armors[m].count > 0))
	      {
	        savedIndexes[savedCount++] = armors[m].kind;
	      }
	    }
	    return armors;
	}
	
	/** 列出所有拥有装备 */
	
	public final ItemSlot[] listOwnedArmors()
	{
		// Every armor with a positive count is listed.
		savedCount = 0;
	    savedIndexes = null;
	    savedIndexes = new byte[armors.length];
	    for(int m = 0; m < armors.length; m++)
	    {
	      if(armors[m].count > 0)
	      {
	        savedIndexes[savedCount++] = armors[m].kind;
	      }
	    }
	    return armors;
	}
	
	/** 列出指定类别的拥有鞋子 */
	public final ItemSlot[] listOwnedShoesOfKind(byte column1)
	{
		// Matches shoes on flags and a positive count.
		savedCount = 0;
	    savedIndexes = null;
	    savedIndexes = new byte[shoes.length];
	    for(int m = 0; m < shoes.length; m++)
	    {
	      if((shoes[m].flags == column1) && (shoes[m].count > 0))
	      {
	        savedIndexes[savedCount++] = shoes[m].kind;
	      }
	    }
	
	    return shoes;
	}
	
	/** 列出所有拥有鞋子 */
	public final ItemSlot[] listOwnedShoes()
	{
		// Every shoe with a positive count is listed.
		savedCount = 0;
	    savedIndexes = null;
	    savedIndexes = new byte[shoes.length];
	    for(int m = 0; m < shoes.length; m++)
	    {
	      if(shoes[m].count > 0)
	      {
	        savedIndexes[savedCount++] = shoes[m].kind;
	      }
	    }
	    return shoes;
	 }
	
	/** 列出所有拥有饰品 */
	public final ItemSlot[] listOwnedOrnaments()
	{
		// Every ornament with a positive count is listed; there is no kind-filtered version.
		savedCount = 0;
	    savedIndexes = null;
	    savedIndexes = new byte[ornaments.length];
	    for(int m = 0; m < ornaments.length; m++)
	    {
	      if(ornaments[m].count > 0)
	      {
	        savedIndexes[savedCount++] = ornaments[m].kind;
	      }
	    }
	    return ornaments;
	}
	
	/** 列出所有拥有道具 */
	public final ItemSlot[] listOwnedItems()
	{
		// Every usable item with a positive count is listed.
		savedCount = 0;
	    savedIndexes = null;
	    savedIndexes = new byte[items.length];
	    for(int m = 0; m < items.length; m++)
	    {
	       if(items[m].count > 0)//得到拥有道具
	       {
	         savedIndexes[savedCount++] = items[m].kind;//获得道具数据库列表
	       }
	    }
	    return items;
	}
	
	/** 列出栏位为5的道具，verbose为真时只列出拥有的 */
	public final ItemSlot[] listMaterialItems(int flag, boolean verbose)
	{
		savedCount = 0;
	    savedIndexes = null;
	    savedIndexes = new byte[items.length];
	    // With verbose true, an item with slot 5 and count 0 is skipped; with verbose false it is
	    // listed.
	    if(verbose)
	    {
	      for(int m = 0; m < items.length; m++)
	      {
	        if((items[m].count > 0) && (5 == items[m].slot))//储存物品的索引
	        {
	          savedIndexes[savedCount++] = items[m].kind;
	        }
	      }
	    }
	    else
	    {
	      for(int m = 0; m < items.length; m++)//物品
	      {
	        if(5 == items[m].slot)
	        {
	          savedIndexes[savedCount++] = items[m].kind;
	        }
	      }
	    }
	return items;
	}
	
	/** 判断是否在窗口 */
	public final boolean isInView(int x1, int y1, int width, int height)
	{
		boolean heedless = false;
	    // Tests whether the rectangle overlaps the 320 by 240 view whose corner is the player's
	    // pixel offset; the tests are strict, so an edge that only touches is outside. With
	    // pixelOffX 100, x1 420 fails and x1 419 passes.
	    if((player.pixelOffX + 320 > x1) && (player.pixelOffY + 240 > y1) &&
	    		(x1 + width > player.pixelOffX) && (y1 + height > player.pixelOffY))
	    {
	      heedless = true;
	    }
	    return heedless;
	}
	
	/** 保存游戏 */
	public final void saveGame()
	{
		RecordStore rs = null;
	    try
	    {
	      // Creates the store when it does not exist.
	      rs = RecordStore.openRecordStore(saveName, true);
	      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	      DataOutputStream output = new DataOutputStream(buffer);
	      // Each hero is written as a fixed run of bytes and shorts; loadGame must read the same
	      // fields in the same order.
	      for(int no = 0; no < 3; no++)
	      {
	        output.writeByte(heroes[no].level);
	        output.writeShort(heroes[no].exp);
	        output.writeShort(heroes[no].hp);
	        output.writeShort(heroes[no].maxHp);
	        output.writeShort(heroes[no].mp);
	        output.writeShort(heroes[no].maxMp);
	        output.writeShort(heroes[no].attack);
	        output.writeShort(heroes[no].defense);
	        output.writeShort(heroes[no].speed);
	        output.writeShort(heroes[no].magic);
	        output.writeShort(heroes[no].strength);
	        output.writeShort(heroes[no].vitality);
	        output.writeShort(heroes[no].evasion);
	        output.writeShort(heroes[no].accuracy);
	        output.writeShort(heroes[no].critical);
	        output.writeShort(heroes[no].spirit);
	        output.writeShort(heroes[no].bonus);
	        output.writeByte(heroes[no].skillCount);
	        // Only the bytes are written, not the length, so loading relies on each skillIds array
	        // having the same length again.
	        output.write(heroes[no].skillIds, 0, heroes[no].skillIds.length);//角色的技能
	        output.writeByte(heroes[no].inParty);
	        output.writeByte(heroes[no].weaponSlot);
	        output.writeByte(heroes[no].armorSlot);
	        output.writeByte(heroes[no].accessorySlot);
	        output.writeByte(heroes[no].shoeSlot);
	      }
	      output.writeInt(Equipment.gold);
	      // Coordinates are written as ints, while loadGame narrows them to short and stores them
	      // in player.entry.
	      output.writeInt(player.tileX);
	      output.writeInt(player.tileY);
	      System.out.println("保存坐标X： "+player.tileX);
	      System.out.println("保存坐标Y： "+player.tileY);
	      output.writeInt(player.tileOffX);
	      output.writeInt(player.tileOffY);
	      output.writeByte(player.facing);
	      System.out.println("当前保存资源ID"+scene.sceneId);
	      output.writeInt(scene.sceneId);
	      // Only counts are stored, one byte per entry in table order, so the tables must have the
	      // same sizes when the save is read back.
	      for(int no =0; no < items.length; no++)
	      {
	        output.writeByte(items[no].count);
	      }
	      for(int no =0; no < weapons.length; no++)
	      {
	        output.writeByte(weapons[no].count);
	      }
	      for(int no =0; no < armors.length; no++)
	      {
	        output.writeByte(armors[no].count);
	      }
	      for(int no =0; no < shoes.length; no++)
	      {
	        output.writeByte(shoes[no].count);
	      }
	      for(int no =0; no < ornaments.length; no++)
	      {
	        output.writeByte(ornaments[no].count);
	      }
	      // The GameData arrays are written raw and without lengths, in the order loadGame reads
	      // them back.
	      output.write(GameData.flags, 0, GameData.flags.length);
	      output.write(GameData.partyIndexes, 0, GameData.partyIndexes.length);
	      output.writeByte(GameData.partyCount);
	      output.write(GameData.slots, 0, GameData.slots.length);
	      output.write(GameData.slotStates, 0, GameData.slotStates.length);
	      output.write(GameData.records, 0, GameData.records.length);
	      output.flush();
	      byte[] data = buffer.toByteArray();
	      try
	      {
	        // setRecord throws when record 1 does not exist; the catch then adds it, and in a new
	        // store the first record added gets ID 1.
	        rs.setRecord(1, data, 0, data.length);//覆盖记录1，不存在则新增
	      }
	      catch(Exception e)
	      {
	        rs.addRecord(data, 0, data.length);
	      }
	      buffer.close();
	      output.close();
	    }
	    catch(Exception e)
	    {
	      System.out.println("记录失败" + e.toString());
	    }finally{
	    	// The store is closed on both success and failure; errors from closing are ignored.
	    	try{
	    	if(rs != null)
	    	{
	    		rs.closeRecordStore();
	    	}
	    	}
	    	catch(Exception e){}
	    }
	}
	
	/** 读取游戏 */
	public final void loadGame()
	{
		RecordStore rs = null;
	    try
	    {
	      // With a missing store, getRecord(1) throws before any field is assigned, so a failed
	      // load leaves the game state untouched.
	      rs = RecordStore.openRecordStore(saveName, true);
	      ByteArrayInputStream buffer = new ByteArrayInputStream(rs.getRecord(1));
	      DataInputStream input = new DataInputStream(buffer);
	      // The read order must mirror saveGame field for field, including accessorySlot before shoeSlot.
	      // Any change on one side must be made on the other, or every later field is read from
	      // the wrong offset.
	      for(int no = 0; no < 3; no++)
	      {
	        heroes[no].level = input.readByte();
	        heroes[no].exp = input.readShort();
	        heroes[no].hp = input.readShort();
	        heroes[no].maxHp = input.readShort();
	        heroes[no].mp = input.readShort();
	        heroes[no].maxMp = input.readShort();
	        heroes[no].attack = input.readShort();
	        heroes[no].defense = input.readShort();
	        heroes[no].speed = input.readShort();
	        heroes[no].magic = input.readShort();
	        heroes[no].strength = input.readShort();
	        heroes[no].vitality = input.readShort();
	        heroes[no].evasion = input.readShort();
	        heroes[no].accuracy = input.readShort();
	        heroes[no].critical = input.readShort();
	        heroes[no].spirit = input.readShort();
	        heroes[no].bonus = input.readShort();
	        heroes[no].skillCount = input.readByte();
	        // Fills each hero's existing skillIds array, so loadCharacterData must have run first.
	        input.read(heroes[no].skillIds);
	        heroes[no].inParty = input.readByte();
	        heroes[no].weaponSlot = input.readByte();
	        heroes[no].armorSlot = input.readByte();
	        heroes[no].accessorySlot = input.readByte();
	        heroes[no].shoeSlot = input.readByte();
	        // Runs after each hero's fields are restored.
	        heroes[no].resetData();
	      }
	      Equipment.gold = input.readInt();
	      // The position goes into player.entry, not the player's own fields, and is narrowed to
	      // short.
	      player.entry.tileX = ((short) input.readInt());
	      player.entry.tileY = ((short) input.readInt());
	      player.entry.tileOffX = ((short) input.readInt());
	      player.entry.tileOffY = ((short) input.readInt());
	      player.entry.facing = input.readByte();
	      System.out.println("读取坐标X： "+player.entry.tileX);
	      System.out.println("读取坐标Y： "+player.entry.tileY);
		  // The saved scene id replaces the scene's current one; no page switch happens here.
		  scene.sceneId = input.readInt();
		  for (int no = 0; no<items.length; no ++) {
			  items[no].count =input.readByte();
		  }
		  for (int no = 0; no<weapons.length; no ++) {
			  weapons[no].count =input.readByte();
		  }
		  for (int no = 0; no<armors.length; no ++) { 
			  armors[no].count =input.readByte();
		  }
		  for (int no = 0; no<shoes.length; no ++) { 
			  shoes[no].count =input.readByte();
		  }
		  for (int no = 0; no<ornaments.length; no ++) { 
			  ornaments[no].count =input.readByte();
		  }
	      // Each GameData array is filled to its existing length, in the order saveGame wrote
	      // them.
	      input.read(GameData.flags);
	      input.read(GameData.partyIndexes);
	      GameData.partyCount = input.readByte();
	      input.read(GameData.slots);
	      input.read(GameData.slotStates);
	      input.read(GameData.records);
	      input.close();
	      buffer.close();
	    }
	    catch(Exception e)
	    {
	      System.out.println("读取数据失败" + e.toString());
	    }finally{
	    	try{
	    	if(rs != null)
	    	{
	    		rs.closeRecordStore();
	    	}
	    	}
	    	catch(Exception e){}
	    }
	}
	
}
