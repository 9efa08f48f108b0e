/*
 * Pairs a cached value with a count that acquire and release change under the object's lock.
 */
package unnamed;

/**
 * 引用计数包装类
 * 用于管理缓存资源的引用计数
 */
class RefCounted {
    public Object value;
    public int refCount;
    
    public synchronized int acquire() {
        refCount++;
        return refCount;
    }
    
    public synchronized int release() {
        refCount--;
        return refCount;
    }
}
