/*
 * Caches loaded sprite sheets and sprite data under their file names, each wrapped in a
 * RefCounted. Each load acquires, evict releases, and an entry is dropped when its count reaches
 * zero. It also maps item ids to image names sent by the server. requestImage keeps at most one
 * pending request per id and queues the actors asking for it, and deliverImage stores the name and
 * hands it to every queued actor.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 带引用计数的资源缓存
 * 提供图片加载、数据加载、引用计数管理和服务器图片请求功能
 */
public class ResourceCache {
    // 缓存哈希表，存储 RefCounted 包装的资源对象
    public static Hashtable cache = new Hashtable();
    // 图片名称映射表：itemId -> 图片名称
    public static Hashtable names = new Hashtable();
    
    /**
     * 加载图片资源（使用默认设置）
     * @param filename 图片文件名
     * @return SpriteSheet 精灵表，加载失败返回 null
     */
    public static SpriteSheet loadImage(String filename) {
        return loadImage(filename, -1, -1);
    }
    
    /**
     * 加载图片资源（指定帧尺寸）
     * @param filename 图片文件名
     * @param frameW 帧宽度（-1 表示不切分）
     * @param frameH 帧高度
     * @return SpriteSheet 精灵表，加载失败返回 null
     */
    public static SpriteSheet loadImage(String filename, int frameW, int frameH) {
        // 检查缓存
        RefCounted rc = (RefCounted)cache.get(filename);
        // On a cache hit frameW and frameH are ignored, so the sheet keeps the frame cutting from
        // its first load.
        if (rc == null) {
            // 缓存未命中，从资源文件加载
            byte[] data = GameView.loadResource("/" + filename, false);
            if (data == null) return null;

            SpriteSheet sprite;
            if (frameW == -1) {
                sprite = new SpriteSheet(data);
            } else {
                sprite = new SpriteSheet(data, frameW, frameH);
            }

            // 创建引用计数包装并放入缓存
            rc = new RefCounted();
            rc.value = sprite;
            sprite.name = filename;
            // A new entry starts at a count of 1 for this caller.
            rc.acquire();
            cache.put(filename, rc);

            return sprite;
        }

        // 缓存命中，增加引用计数
        rc.acquire();
        return (SpriteSheet)rc.value;
    }
    
    /**
     * 加载数据资源
     * @param filename 数据文件名
     * @return CompositeSprite 精灵数据表，加载失败返回 null
     */
    public static CompositeSprite loadData(String filename) {
        RefCounted rc = (RefCounted)cache.get(filename);
        if (rc == null) {
            String path = filename;
            // Unlike loadImage, the slash is added only when it is missing, yet the entry is keyed
            // by the name as given, so 'a' and '/a' are cached separately.
            if (!filename.startsWith("/")) {
                path = "/" + filename;
            }
            byte[] data = GameView.loadResource(path, false);
            if (data == null) return null;
            CompositeSprite sprite = new CompositeSprite(data);
            rc = new RefCounted();
            rc.value = sprite;
            sprite.name = filename;
            rc.acquire();
            cache.put(filename, rc);
            return sprite;
        }
        rc.acquire();
        return (CompositeSprite)rc.value;
    }

    /**
     * 释放资源，减少引用计数
     * 当引用计数归零时从缓存中移除
     * @param key 资源键名
     */
    public static void evict(String key) {
        if (key == null) return;
        Object obj = cache.get(key);
        if (obj == null) return;
        RefCounted rc = (RefCounted)obj;
        if (rc == null) return;
        // Each evict must match one load. The entry is removed once the count drops to zero or
        // below, and unknown keys are ignored.
        if (rc.release() <= 0) {
            cache.remove(key);
        }
    }

    // 等待列表：itemId -> 等待回调的角色列表
    private static Hashtable waiting = new Hashtable();
    
    /**
     * 请求服务器图片
     * 如果图片已存在则直接设置，否则发送请求并添加到等待列表
     * @param itemId 物品/资源 ID
     * @param actor 请求图片的角色
     * @return 图片名称已知并已设置时返回 true
     */
    public static boolean requestImage(int itemId, Actor actor) {
        // A known name is used at once, without contacting the server.
        if (names.get(new Integer(itemId)) != null) {
            actor.loadAnim((String)names.get(new Integer(itemId)));
            return true;
        }
        
        synchronized (waiting) {
            // A request for this id is already out, so the actor just waits for deliverImage.
            if (waiting.get(new Integer(itemId)) != null) {
                ((Vector)waiting.get(new Integer(itemId))).addElement(actor);
                return false;
            }
        }
        
        try {
            Packet pkt = new Packet((byte)17, (byte)3);
            pkt.writeInt(itemId);
            // If sending throws, the id is not marked as waiting and the actor is not queued, so a
            // later call sends the request again.
            ConnectTask.sendPacket(pkt);
            Vector list = new Vector();
            list.addElement(actor);
            waiting.put(new Integer(itemId), list);
            System.out.println("request image: " + itemId);
        } catch (IOException e) {
        }
        return false;
    }
    
    /**
     * 接收服务器图片，处理等待回调
     * @param itemId 物品/资源 ID
     * @param imageName 图片名称
     */
    public static void deliverImage(int itemId, String imageName) {
        synchronized (waiting) {
            // The name is stored before the callbacks run, so requests from then on are answered
            // directly.
            names.put(new Integer(itemId), imageName);
            Vector callbacks = (Vector)waiting.get(new Integer(itemId));
            if (callbacks != null) {
                for (int i = 0; i < callbacks.size(); i++) {
                    ((Actor)callbacks.elementAt(i)).loadAnim(imageName);
                }
            }
            // The waiting entry is removed even when no actor was queued.
            waiting.remove(new Integer(itemId));
        }
    }
    
    /**
     * 清空整个缓存
     */
    public static void clearCache() {
        // Drops every entry whatever its count, and later evicts of those keys do nothing.
        cache.clear();
    }
}
