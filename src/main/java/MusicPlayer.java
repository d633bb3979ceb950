import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * 游戏配乐播放控制接口，可以动态加载和播放资源中的媒体文件。
 *
 * 该接口实现了javax.microedition.media.PlayerListener接口，实现了playerUpdate方法。
 */
public final class MusicPlayer implements Runnable, PlayerListener
{
    /**
     * Passed as is to VolumeControl.setLevel, which takes 0 to 100.
     */
    private int volume;
    private boolean stopRequested;
    /**
     * 资源所在路径
     */
    public static String resourcePath;
    /**
     * 资源的mime类型
     */
    public static String mimeType;
    /**
     * 是否暂停播放
     */
    public boolean paused = false;
    /**
     * 是否取消播放
     */
    public boolean disabled = false;
    private Thread thread;
    /**
     * 音乐播放器
     */
    public Player player;

    /**
     * 设置player所需的播放源。
     * @param path 媒体资源所在路径。
     * @param mimetype 媒体资源的MIMETYPE信息。
     * @param repeatCount 未使用。
     * @param volume 播放音量。
     */
    public final void setSource(String path, String mimetype, int repeatCount, int volume)
    {

        // Path and mime type are static, so the last setSource call applies to every instance.
        MusicPlayer.resourcePath = path;
        MusicPlayer.mimeType = mimetype;
        this.volume = volume;

        //首次启动，清除所有标志
        paused = disabled = false;
    }

    /**
     * 加载播放器
     */
    private void loadPlayer() {

        try {

            // 根据资源路径读取资源，获得对应的输入流，根据mimetype和资源路径创建播放器
            player = Manager.createPlayer(getClass().getResourceAsStream(resourcePath), mimeType);
            player.addPlayerListener(this);

            setVolume(volume);
        } catch (Exception e) {

            // 如果捕获到异常，清空资源
            if (player != null) {
                player.close();
                player = null;
            }
        }
    }

    /**
     * 释放播放器所使用的所有资源
     */
    public final void release() {
        // start() stays blocked until setSource clears disabled.
        disabled = true; // 禁止再次启动

        stop(); // 调用停止函数
    }

    /**
     * 创建线程对象
     */
    private void startThread() {
        thread = new Thread(this);
        stopRequested = false;
        thread.start();
    }

    /**
     * 启动播放器
     */
    public final void start() {
        if (!paused && thread == null && !disabled) {
            startThread();
            paused = false;
        }
    }

    /**
     * 停止播放器并清空资源
     */
    public final void stop() {
        try {
            stopRequested = true;
            // Clearing thread lets start() create a new one; the old thread leaves its loop once
            // it sees thread changed.
            thread = null;

            if (player != null) {
                player.close();
                player = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * 暂停播放
     */
    public final void pause() {
        paused = true;
    }

    /**
     * 恢复播放
     */
    public final void resume() {
        // Without a thread and player, paused stays true and start() will not run.
        if (thread != null && player != null) {
            paused = false;
        }
    }

    /**
     * 设置播放器音量
     * @param level 设置音量大小
     */
    private void setVolume(int level) {
        this.volume = level;
        try {
            if (player != null) {
                ((VolumeControl)player.getControl("VolumeControl")).setLevel(volume);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * 播放线程运行函数
     */
    public final void run() {
        // 播放器状态为空，加载播放器资源并开始
        if (player == null) {
            try {
                loadPlayer();
                player.realize();
                player.prefetch();
                player.start();

                setVolume(volume);
            } catch (Exception e) {
            }
        }

        // 循环播放
        for (; !stopRequested && thread == Thread.currentThread(); ) {
            try {
                // pause() and resume() only set flags; this loop applies them within about 100 ms.
                // Every pass sleeps first, so a pass that fails does not spin.
                Thread.sleep(100L);

                // 如果未被暂停且未开始，开始播放
                if (!paused && player.getState() != Player.STARTED) {

                    // 处于已实现状态时，关闭播放器资源并重新加载
                    if (player.getState() == Player.REALIZED) {
                        // A player back in REALIZED is rebuilt from the resource rather than
                        // restarted in place.
                        player.deallocate();
                        player.close();
                        loadPlayer();
                    }

                    player.start();
                }

                // 如果需要被暂停且处于播放状态，停止播放
                if (paused && player.getState() == Player.STARTED) {
                    player.stop();
                }
            } catch (MediaException e) {
                // After a MediaException the loop retries on the next pass.
                Thread.yield();
            } catch (IllegalStateException e) {
            } catch (SecurityException e) {
            } catch (Exception e) {
            }
        }
    }

    /**
     * 播放器状态变更回调。当播放器状态发生改变时，会执行该函数。
     * @param player1 当前的播放器
     * @param message 事件消息描述
     * @param obj 消息相关的对象指针
     */
    public final void playerUpdate(Player player1, String message, Object obj) {

        // 当信息表示播放结束时，播放器重新开始播放。
        if (message.equals(PlayerListener.END_OF_MEDIA)) {
            // On end of media, only during a race (GS_GAME), the player is closed and thread cleared
            // so start() passes its thread check and a new thread loads a fresh player.
            if (player != null && OutRun.gameState == OutRun.GS_GAME) {
                try {
                        player.stop();
                        player.close();
                        player = null;
                        thread = null;
                        start();
                } catch (Exception e) {
                }
            }
        }
    }
}
