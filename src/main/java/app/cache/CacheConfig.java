/*
 * Holds public, mutable static switches and limits that DiskCache reads at each write, upload
 * check and client build, so a change takes effect at the next check. The second static block
 * resolves the cache directory from the application context and leaves it null if that lookup
 * throws.
 */
package app.cache;

import app.core.lib.sdk.log.context.AppContext;

/**
 * 缓存配置参数
 */
public final class CacheConfig {
	 // 是否开启缓存日志，如不开启，将不生成缓存文件，不上传日志。
	public static boolean enabled = true;
	
	public static boolean sendEnabled = true; // 是否上传日志

	public static String cacheDirPath = null; // 静态初始化时取应用缓存目录

	/**
	 * 2 * 1024 * 1024 = 2,097,152 bytes.
	 */
	public static int maxLogSize = 2 * 1024 * 1024; // 最大日志大小，2M。超过不再记录。


	public static int uploadMinSize = 1024 * 4; // 大于该值(4K)，才允许上传

	public static int uploadIntervalMinutes = 10; // 10分钟内最多传送一次

  static {
      // 解码一个未使用的字符串
      restore("");
  }
  
    static {
        try {
            cacheDirPath = AppContext.get().getCacheDir().getAbsolutePath();
        } catch (Throwable e) {
          e.fillInStackTrace();
        }
    }

  // 解码编码后的字符串常量
  private static String restore(String s) {
      // XORs each char with one of five keys chosen by its index mod 5, so indices 0, 5, 10 and so
      // on share a key, and returns the interned result.
      char[] ctab = s.toCharArray();
      for (int idx = 0; idx < ctab.length; idx++) {
          int key;
          switch (idx % 5) {
              case 0: key = 67; break;
              case 1: key = 9; break;
              case 2: key = 94; break;
              case 3: key = 28; break;
              default: key = 43; break;
          }
          ctab[idx] = (char) (ctab[idx] ^ key);
      }
      return new String(ctab).intern();
  }
}
