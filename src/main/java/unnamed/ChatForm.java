/*
 * Builds one shared chat form, kept in a static field, that the constructor fills with a message
 * field, a channel popup, a private-target field and a contact list. show() displays it. Send
 * packs the text and a channel code into a packet and hands it to ConnectTask. Close clears the
 * form and the stored target and returns the display to GameView. Because the form is static, a
 * ChatForm must be constructed again after each close before show() has anything to display.
 * setPrivateTarget can update the open form from outside through the static instance.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public class ChatForm implements CommandListener, ItemStateListener {
     private static ChatForm instance;
     private static Form form;
     private byte[] lock = new byte[0];
     private ChoiceGroup channelGroup;
     private ChoiceGroup contactGroup;
     private TextField targetField;
     private TextField messageField;
     private Command sendCommand;
     private Command closeCommand;
     private static final String[] channels = new String[]{"地区", "世界", "小队", "公会"};
     public static Vector contacts = new Vector();
     public static String privateTarget;

     /**
      * If a form already exists, construction returns at once. The new object's fields stay null,
      * and instance keeps pointing at the object that built the current form.
      */
     public ChatForm(String title) {
          synchronized (this.lock) {
               if (form != null) {
                    return;
               }

               ChatForm.instance = this;
               form = new Form(title);
               // The message is limited to 40 characters and the target to 7.
               this.messageField = new TextField("消息内容: (不允许发送空消息)", "", 40, TextField.ANY);
               this.targetField = new TextField("私聊对象: ", "", 7, TextField.ANY);
               // A target stored earlier through setPrivateTarget pre-fills the field, so a chat
               // opened from a contact starts addressed to them.
               if (privateTarget != null) {
                    this.targetField.setString(privateTarget);
               }

               form.append(this.messageField);

               this.sendCommand = new Command("发送", Command.OK, 0);
               this.closeCommand = new Command("关闭", Command.EXIT, 0);
               form.addCommand(this.sendCommand);
               form.addCommand(this.closeCommand);

               // The choices are built from the channels array in the same order, so sendMessage
               // can map the selected index straight back to a channel name.
               this.channelGroup = new ChoiceGroup("频道", Choice.POPUP, channels, null);


               this.contactGroup = new ChoiceGroup("私聊对象列表：", Choice.EXCLUSIVE, new String[0], null);

               // The contact list starts empty and copies the static contacts vector as it is at
               // construction time.
               for (int i = 0; i < contacts.size(); ++i) {
                    this.contactGroup.append((String) contacts.elementAt(i), null);
               }

               form.append(this.channelGroup);
               form.append(this.targetField);
               form.append(this.contactGroup);
               form.setCommandListener(this);
               form.setItemStateListener(this);
          }
     }

     /**
      * Send closes the form only when sendMessage accepts the text; a blank message leaves the
      * form open for editing.
      */
     public void commandAction(Command command, Displayable displayable) {
          if (command == this.closeCommand) {
               this.close();
          } else if (command == this.sendCommand && this.sendMessage()) {
               this.close();
          }

     }

     /**
      * Unknown names fall back to -2, the same code as 地区. For example, "公会" gives -3 and "小队"
      * gives -5.
      */
     public int channelCode(String name) {
          if (name.equals("世界")) {
               return -1;
          } else if (name.equals("地区")) {
               return -2;
          } else if (name.equals("小队")) {
               return -5;
          } else {
               return name.equals("公会") ? -3 : -2;
          }
     }

     private boolean sendMessage() {
          UiManager.clearDialog();
          String message = this.messageField.getString();
          if (message.trim().length() == 0) {
               return false;
          } else {
               // The emptiness test trims the target, but the prefix uses the raw text. Target
               // "abc" with message "hi" becomes "/abc hi".
               if (!this.targetField.getString().trim().equals("")) {
                    message = "/" + this.targetField.getString() + " " + message;
               }

               int channel = this.channelCode(channels[this.channelGroup.getSelectedIndex()]);
               Packet packet = new Packet((byte) 19, (byte) 1);

               // Fields are written as int 0, empty string, channel code, empty string, then the
               // message. An IOException is swallowed and the packet is still sent.
               try {
                    packet.writeInt(0);
                    packet.writeString("");
                    packet.writeInt(channel);
                    packet.writeString("");
                    packet.writeString(message);
               } catch (IOException e) {
                    ;
               }

               ConnectTask.sendPacket(packet);
               return true;
          }
     }

     private void close() {
          // Nulling form lets the next constructor build a fresh form instead of returning early;
          // privateTarget is cleared so the next chat starts without a target.
          privateTarget = null;
          form = null;
          GameView.display.setCurrent(GameView.instance);
          AppConfig.player.setPose((byte) 0);
     }

     public static void setPrivateTarget(String target) {
          // An empty target is ignored. Otherwise the open form's contact group is rebuilt from
          // contacts, so names added since construction appear.
          if (!target.equals("")) {
               privateTarget = new String(target);
               if (instance != null) {
                    instance.targetField.setString(privateTarget);
                    instance.contactGroup.deleteAll();

                    for (int i = 0; i < contacts.size(); ++i) {
                         instance.contactGroup.append((String) contacts.elementAt(i), null);
                    }
               }

          }
     }

     public void itemStateChanged(Item item) {
          // The message label shows the no-empty-message warning only while the trimmed text is
          // empty. Picking a contact copies its name into the target field.
          if (item == this.messageField) {
               if (this.messageField.getString().trim().equals("")) {
                    this.messageField.setLabel("内容: (不允许发送空消息)");
               } else {
                    this.messageField.setLabel("内容:");
               }
          } else if (item == this.contactGroup) {
               this.targetField.setString(this.contactGroup.getString(this.contactGroup.getSelectedIndex()));
          }

     }

     public static void show() {
          GameView.display.setCurrent(form);
     }
}
