package unnamed;

import javax.microedition.io.HttpConnection;

/**
 * 连接探测线程
 * 以两种连接方式探测服务器，记录最先成功的连接方式
 * 
 * 活跃线程: 
 * - ConnectionProbe: 后台探测连通性的线程
 */
public class ConnectionProbe extends Thread {
    private static volatile boolean probed = false;  // 是否已有探测成功
    public static volatile boolean viaProxy = true;    // 最先成功的探测所用的连接方式
    private boolean throughProxy;            // 本线程使用的连接方式
    
    /**
     * 构造函数
     * @param throughProxy 连接方式标志
     */
    public ConnectionProbe(boolean throughProxy) {
        this.throughProxy = throughProxy;
    }
    
    /**
     * 获取探测结果，尚未探测成功时先执行探测
     * @return 最先成功的连接方式
     */
    public static boolean useProxy() {
        // The first call blocks until a probe succeeds or the wait ends. Later calls return the
        // stored flag without probing.
        if (!probed) {
            probe();
        }
        return viaProxy;
    }
    
    /**
     * 执行探测
     * 启动探测线程并等待结果（最多约 30 秒）
     * @return 是否已有探测成功
     */
    public static boolean probe() {
        if (!probed) {
            if (ConnectTask.initialized) {
                // The proxy is tried first only before ConnectTask.initialized. The second
                // thread, started 500 ms later, always uses false.
                new ConnectionProbe(false).start();
            } else {
                new ConnectionProbe(true).start();
            }
            try {
                Thread.sleep(500L);
            } catch (Exception e) {}
            new ConnectionProbe(false).start();
            
            // 等待探测完成
            for (int i = 0; i < 600 && !probed; i++) {
                try {
                    Thread.sleep(50L);
                    if (probed) break;
                } catch (Exception e) {}
            }
        }
        return probed;
    }
    
    /**
     * 线程运行方法
     * 建立连接并获取响应码
     * 首个成功的线程记录其连接方式
     */
    public void run() {
        HttpConnection conn = null;
        try {
            conn = Packet.openConnection(ConnectTask.baseUrl, this.throughProxy);
            // 只获取响应码，表示服务器可达
            conn.getResponseCode();
            // Any response code counts as reachable. Only the first thread to get one sets viaProxy,
            // and later successes leave it unchanged.
            synchronized (ConnectionProbe.class) {
                if (!probed) {
                    viaProxy = this.throughProxy;
                    probed = true;
                }
            }
        } catch (Exception e) {
            // 连接失败，保持当前状态
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
