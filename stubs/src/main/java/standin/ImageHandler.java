// A plain stand-in for the game server, which can't be had: server images. 17.3 (int imageId)
// answers 17.4: int imageId, bytes {byte n; n x (UTF name, int size, bytes)}, the first file being
// the actor's animation. The stand-in has no art: a tinted 16x16 square per image, its colour from
// the id, in the client's own .ani (CompositeSprite) and .jgp (FrameSheet) layouts.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ImageHandler implements Handler {
    public boolean handle(Session s, Msg m) throws IOException {
        if (!m.is(17, 3)) return false;
        int id = m.nextInt();
        String name = "img" + id;
        ByteArrayOutputStream ani = new ByteArrayOutputStream();
        DataOutputStream a = new DataOutputStream(ani);
        a.writeByte(0);
        a.writeShort(0);
        a.writeShort(0);
        a.writeByte(1); // one frame: part sheet 0, frame 0, 16x16, drawn 16 px above the anchor
        a.writeByte(1);
        a.writeByte(1);
        a.writeInt(-16 & 0x1FF);
        a.writeInt(16 << 16 | 16);
        // sequences 0/1 walk, 2/3 stand; in battle BattleAction shows 4 + facing, then, with more
        // than 7 sequences, 6 + facing (facing 0-3: up to 9); each frame 0 for 8 ticks
        a.writeByte(10);
        for (int i = 0; i < 10; i++) {
            a.writeByte(1);
            a.writeInt(8);
        }
        a.writeByte(1);
        a.writeUTF(name + ".jgp");
        ByteArrayOutputStream jgp = new ByteArrayOutputStream();
        DataOutputStream j = new DataOutputStream(jgp);
        j.writeBytes("PIP");
        j.writeByte(1); // one palette of one colour
        j.writeInt(1);
        j.writeInt(0);
        j.writeInt(0xFF808080 | (id * 0x9E3779B1 >>> 8));
        j.writeByte(1);
        j.writeInt(16 * 16 + 6);
        j.writeBytes("DUNZ");
        j.writeByte(0);
        j.writeByte(0);
        j.writeShort(16);
        j.writeShort(16);
        j.writeByte(0);
        j.write(new byte[16 * 16]);
        ByteArrayOutputStream bundle = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(bundle);
        b.writeByte(2);
        b.writeUTF(name + ".ani");
        b.writeInt(ani.size());
        b.write(ani.toByteArray());
        b.writeUTF(name + ".jgp");
        b.writeInt(jgp.size());
        b.write(jgp.toByteArray());
        s.send(new Msg(17, 4).addInt(id).addBytes(bundle.toByteArray()));
        return true;
    }
}
