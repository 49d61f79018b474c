/*
 * Runs a scripted cut-scene page. createResources builds a DialogRunner from resourceName, and a
 * black loading screen shows until startRequested is set. State 1 then draws the optional
 * background, the current frame image and the runner's output. update opens the view by shrinking
 * black bands and, once fadingIn is set, closes them again before moving to the menu, a scene, the
 * world screen or another movie. The runner is updated until it reports ended, then released.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import Core.BaseScreen;

public final class MovieScreen extends BaseScreen
{
  /**
   * Start x that makes the loading text end at x 320.
   */
  private final int loadingTextX = 320 - BaseScreen.measureWidth("加载中……");
  private byte bandHeight;
  private boolean fadingOut;
  public boolean fadingIn;
  private DialogRunner player;
  public Image background;
  public Image[] frames;
  public byte frameIndex;
  public short frameX;
  public short frameY;
  public short frameWidth;
  public short frameHeight;
  public boolean hasBackground;
  public boolean hasFrame;
  private byte state;
  private boolean finishedFading;
  public boolean toMenu;
  public boolean toScene;
  public boolean toMovie;
  public boolean toWorld;
  public String resourceName;
  public boolean startRequested;

  public final void paint(Graphics paramGraphics)
  {
    try
    {
      paramGraphics.setClip(0, 0, 320, 240);
      switch (this.state)
      {
      case 0:
        paramGraphics.setColor(0);
        paramGraphics.fillRect(0, 0, 320, 240);
        paramGraphics.setColor(16777215);
        paramGraphics.drawString("加载中……", this.loadingTextX, 208, 20);
        break;
      case 1:
        paramGraphics.setColor(0);
        paramGraphics.fillRect(0, 0, 320, 240);
        if (this.hasBackground)
          paramGraphics.drawImage(this.background, 0, 0, 20);
        if ((this.hasFrame) && (this.frameIndex != -1))
          paramGraphics.drawImage(this.frames[this.frameIndex], this.frameX, this.frameY, 20);
        if (this.player != null)
          this.player.paint(paramGraphics);
        if ((this.fadingOut) || (this.fadingIn))
        {
          paramGraphics.setColor(0);
          // Fifteen bands, each at the top of a 16-pixel strip, cover 15 × 16 = 240 rows. A height
          // of 16 blacks out the screen and 0 leaves it clear.
          for (int i = 0; i < 15; i++)
            paramGraphics.fillRect(0, 0 + (i << 4), 320, this.bandHeight);
        }
      }
    }
    catch (Exception localException)
    {
      System.out.println("  Movie－－Paint:  " + localException.toString());
    }
  }

  public final void update()
  {
    try
    {
      // Checked before the state switch, so the page change happens on the update after bandHeight
      // reaches 16. Only the first set flag is used, in the order menu, scene, world,
      // movie. With none set, the screen stays.
      if (this.finishedFading)
      {
        if (this.toMenu)
          this.canvas.goToPage(this.canvas.menuScreen);
        else if (this.toScene)
        {
          // The scene and world indices are copied from the player's current entry and world link
          // just before switching page.
          this.canvas.scene.sceneId = this.canvas.player.entry.sceneId;
          this.canvas.goToPage(this.canvas.scene);
        }
        else if (this.toWorld)
        {
          this.canvas.worldScreen.worldIndex = this.canvas.player.worldLink.worldIndex;
          this.canvas.goToPage(this.canvas.worldScreen);
        }
        else if (this.toMovie)
        {
          this.canvas.goToPage(this.canvas.movie);
        }
      }

      switch (this.state)
      {
        case 0:
          // startRequested is consumed once. Because fadingOut is now set, reset puts the bands at
          // 16, so the view opens from black.
          if (this.startRequested)
          {
            this.state = 1;
            this.startRequested = false;
            this.fadingOut = true;
            reset();
          }

          break;
        case 1:
          if (this.fadingOut)
          {
            // Bands shrink 4 pixels per update: 16, 12, 8, 4, 0. The next update ends the fade-out
            // and marks the runner dirty.
            if (this.bandHeight > 0)
            {
              this.bandHeight = (byte)(this.bandHeight - 4);
            }
            else
            {
              this.fadingOut = false;
              this.player.dirty = true;
            }
          }
          // When fadingIn is set, bands grow by 4 up to 16. One more update then sets
          // finishedFading.
          if (this.fadingIn)
            if (this.bandHeight < 16)
              this.bandHeight = (byte)(this.bandHeight + 4);
            else finishedFading = true;
          break;
      }

      if (this.player == null)
        return;

      // Once the runner has ended it is dropped, so later paint and keyPressed calls skip it while
      // the background and bands remain.
      if (!this.player.ended)
      {
        this.player.update();
      }
      else
      {
        this.player.release();
        this.player = null;
        System.gc();
      }
    }
    catch (Exception localException)
    {
      System.out.println("  Movie－－Update:  " + localException.toString());
    }
  }

  public final void keyPressed(int paramInt)
  {
    try
    {
      switch (this.state)
      {
        // Keys reach the runner only in state 1; during loading they are ignored.
        case 1:
          if (this.player != null)
            this.player.onKey(paramInt);
      }

    }
    catch (Exception localException)
    {
      System.out.println("  Movie－－keyPressed:  " + localException.toString());
    }
  }

  /**
   * Sets the starting band height for whichever fade is active, checking fade-out first, and
   * clears dirty. player must already exist, so this follows createResources.
   */
  public final void reset()
  {
    if (this.fadingOut)
      this.bandHeight = 16;
    else if (this.fadingIn)
      this.bandHeight = 0;

    this.player.dirty = false;
  }

  public final void createResources()
  {
    try
    {
      // State 0 keeps the loading screen until update sees startRequested, and frameIndex -1 hides
      // the frame image.
      this.player = new DialogRunner(this.canvas, this.resourceName);
      this.player.dirty = false;
      this.frameIndex = -1;
      this.state = 0;
      System.gc();
    }
    catch (Exception localException)
    {
      System.out.println("  Movie－－CreateResource:  " + localException.toString());
    }
  }

  public final void releaseResources()
  {
    try
    {
      this.background = null;
      if (this.frames != null)
      {
        for (int i = 0; i < this.frames.length; i++)
        {
          this.frames[i] = null;
        }

        this.frames = null;
      }

      // Clearing the destination and fade flags stops a later visit from switching page at once.
      // state is reset by createResources instead.
      this.finishedFading = false;
      this.toScene = false;
      this.toMenu = false;
      this.toMovie = false;
      this.toWorld = false;

      this.hasBackground = false;
      this.hasFrame = false;

      this.fadingOut = false;
      this.fadingIn = false;

      if (this.player != null) {
        this.player.release();
      }
      this.player = null;
      System.gc();
    }  catch (Exception localException) {
      System.out.println("  Movie－－ReleaseResource:  " + localException.toString());
    }
  }
}
