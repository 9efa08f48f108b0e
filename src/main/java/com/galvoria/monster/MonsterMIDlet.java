/*
 * Runs the game as a MIDlet. The constructor copies the JAD properties URL, BaseURL and Proxy into
 * ConnectTask and fills the UiDrawer colors. startApp builds one GameView, binds it to
 * ConnectTask, shows it and runs it on its own thread. The static started flag and instance field
 * link the lifecycle callbacks to the static exitApp, which closes the session, saves the override
 * pack to the "ui" record, may open the forum link and then ends the MIDlet.
 */
package com.galvoria.monster;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.ConnectTask;
import unnamed.GameView;
import unnamed.Settings;
import unnamed.ScriptInterpreter;
import unnamed.UiDrawer;

public class MonsterMIDlet extends MIDlet {
   GameView gameCanvas;
   /**
    * Set in the constructor and cleared at the end of exitApp, which reaches the MIDlet only
    * through this field.
    */
   public static MonsterMIDlet instance = null;

   public static boolean started = false;
   public static Display display;

   public MonsterMIDlet() {
      instance = this;

      String url = this.getAppProperty("URL");
      // Only a non-empty value starting with "http" in any letter case replaces forumUrl; any
      // other value leaves forumUrl as it is.
      if(url != null && !url.equals("") && url.toLowerCase().startsWith("http")) {
         ConnectTask.forumUrl = url;
      }
      if(this.getAppProperty("BaseURL") != null) ConnectTask.baseUrl = this.getAppProperty("BaseURL");
      // Unlike BaseURL, Proxy is copied even when the property is absent, so proxyHost can become
      // null.
      ConnectTask.proxyHost = this.getAppProperty("Proxy");

      this.initColors();
   }

   private void initColors() {
      UiDrawer.flagColorA = -1;
      UiDrawer.flagColorB = -75641;
      UiDrawer.flagColorC = -14733;
      UiDrawer.flagColorD = -4443;
      UiDrawer.flagColorE = -6661544;
      UiDrawer.flagColorF = -1;
      UiDrawer.flagColorG = -16777216;
      UiDrawer.flagColorH = -6661544;
      UiDrawer.flagColorI = -7829368;
      UiDrawer.flagColorJ = -75641;
      UiDrawer.flagColorK = -5202;
      UiDrawer.flagColorL = -6583659;
      UiDrawer.flagColorM = -5267036;
      // Every entry after the first reuses colors assigned above, so those assignments must run
      // before this array is built.
      UiDrawer.shadowPatterns = new int[][]{{-15850207, -605326, -15850207}, {UiDrawer.flagColorB}, {UiDrawer.flagColorH}, {UiDrawer.flagColorH, UiDrawer.flagColorG, UiDrawer.flagColorA}, {UiDrawer.flagColorC}, {UiDrawer.flagColorB}, {UiDrawer.flagColorC}, {UiDrawer.flagColorD}, {UiDrawer.flagColorH}, {UiDrawer.flagColorI}};
   }

   protected void startApp() {
      // The platform can call startApp again after pauseApp; the flag keeps that from creating a
      // second canvas and game thread.
      if(!started) {
         started = true;
         display = Display.getDisplay(this);
         this.gameCanvas = new GameView(display);
         // ConnectTask gets the display and canvas before the canvas is shown or its thread
         // starts.
         ConnectTask.bindDisplay(display, this.gameCanvas);
         display.setCurrent(this.gameCanvas);
         new Thread(this.gameCanvas).start();
      }

   }

   public void destroyApp(boolean unconditional) {
      // Resetting started lets a later startApp build a fresh canvas.
      started = false;
      ConnectTask.closeSession();
   }

   protected void pauseApp() {
   }

   public static void exitApp() {
      try {
         ConnectTask.loaded = false;
         instance.destroyApp(true);

         if(GameView.overridePack != null) {
            ScriptInterpreter.writeRecord("ui", GameView.overridePack.toBytes());
         }

         // The link opens only when the openWapOnExit setting is 1 and the URL is non-empty and
         // starts with "http" in any letter case, as the constructor accepts it.
         if(Settings.getInt("openWapOnExit") == 1 && ConnectTask.forumUrl != null && !ConnectTask.forumUrl.equals("") && ConnectTask.forumUrl.toLowerCase().startsWith("http")) {
            instance.platformRequest(ConnectTask.forumUrl);
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         // notifyDestroyed comes last, after the pack has been saved and the platform request has
         // been issued, and also when either of them fails.
         instance.notifyDestroyed();

         instance = null;
      }

   }
}
