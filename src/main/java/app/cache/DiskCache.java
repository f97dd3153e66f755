/*
 * Appends log lines to one file in the configured cache directory and posts that file to a fixed
 * URL once it is big enough and the interval has passed. log() reaches a lazily created singleton,
 * whose upload() queues a write task and, for levels other than LOCAL_ONLY, an upload-check task
 * on a single-thread executor. Because that executor runs tasks in order, each check sees the line
 * queued before it. A successful post empties the file. Config flags are re-read inside each task,
 * and failures are printed or swallowed, never thrown to the caller.
 */
package app.cache;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import app.core.lib.sdk.log.format.Serializer;
import app.core.lib.sdk.log.level.Level;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 本地日志缓存：日志写入缓存文件，并按配置的间隔上传。缓存文件超过最大大小后不再写入。
 */
public final class DiskCache {
	private static DiskCache instance = null;

  /**
   * Entries are used by position: 9 as charset name, 3 as file name, 4 as upload URL, 7 as media
   * type, 5 and 6 as request header names, 8 as a prefix for the level name, 10 as a required
   * response header, and 0 to 2 in directory error messages.
   */
  private static final String[] messages;

  // 编码后的字符串常量，类加载时解码
  static {
    messages = new String[] {
        restore(""),
        restore(""),
        restore(""),
        restore(""),
        restore(""),
        restore(""),
        restore(""),
        restore(""),
        restore(""),
        restore(""),
        restore("")
    };
  }

	private static OkHttpClient httpClient = null;

	/**
	 * Starts at 0, so the first check passes as soon as the file exceeds the minimum size; only
	 * upload-check tasks read or write it.
	 */
	private long lastUploadTime;
	private final String fileName;
	private final String uploadUrl;
	private File logFile = null;
	private static ExecutorService uploadExecutor = null;

	private DiskCache(String logName, String uploadUrl) {
		this.fileName = logName;
		this.uploadUrl = uploadUrl;
		// A failure here leaves logFile unset and may leave no executor, in which case upload()
		// drops every entry.
		try {
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public abstract static class LogEntry {
		public abstract String getLogLine();
	}

	/**
	 * 懒加载共享的HTTP客户端。
	 */
	private static OkHttpClient createHttpClient() {
		// Built once and reused, so later changes to the interval do not change its timeouts.
		if (httpClient == null) {
			OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
			httpClientBuilder.connectTimeout(10, TimeUnit.SECONDS);
			httpClientBuilder.readTimeout(15, TimeUnit.SECONDS);
			// With the default 10-minute interval: (10 / 2 + 1) * 60 - 10 = 350 seconds.
			httpClientBuilder.writeTimeout(((CacheConfig.uploadIntervalMinutes / 2 + 1) * 60) - 10, TimeUnit.SECONDS);
			httpClient = httpClientBuilder.build();
		}
		return httpClient;
	}

	private File toFile(String path) {
		return new File(path);
	}

	private void upload(final Level level, final LogEntry entry) {
		if ((uploadExecutor != null) && (!uploadExecutor.isShutdown())) {
			Runnable writeTask = new Runnable() {
				@Override
				public void run() {
					if (CacheConfig.enabled) {
						try {
							appendLine(entry.getLogLine(), logFile);
						} catch (Throwable ignored) {
						}
					}
				}
			};
			uploadExecutor.submit(writeTask);
			// 该级别的日志不上传，只写入本地日志。
			if (CacheConfig.sendEnabled && (level != Level.LOCAL_ONLY)) {
				// Queued after the write task, so on the single thread it runs after the new line
				// has been appended.
				Runnable uploadTask = new Runnable() {
					@Override
					public void run() {
						// The flags are checked again because they may change between queueing and
						// running.
						if (CacheConfig.enabled && CacheConfig.sendEnabled) {
							try {
								uploadIfDue(level, logFile);
							} catch (Throwable ignored) {
							}
						}
					}
				};
				uploadExecutor.submit(uploadTask);
			}
		}
	}

	/**
	 * 是否需要上传。如果可以上传，则尝试上传。上传成功后，清空文件。
	 *
	 * @param level    日志等级，随请求头发送。
	 * @param file     日志文件
	 */
	private void uploadIfDue(Level level, File file) {
		// With the default minimum, the file must reach 4,097 bytes.
		if (CacheConfig.sendEnabled && (file.length() > CacheConfig.uploadMinSize)) {
			long currentTime = (new Date()).getTime();
			// Default interval is 10 * 60 * 1000 = 600,000 ms. lastUploadTime is set before the
			// post, so a failed upload also waits a full interval before the next try.
			if (currentTime > (lastUploadTime + ((CacheConfig.uploadIntervalMinutes * 60) * 1000))) {
				lastUploadTime = currentTime;
				if (doUpload(level, file)) {
					// Opening without append truncates the file to zero bytes.
					writeToFile(file, "", false);
					writeToFile(file, "", false);
				}
			}
		}
	}

	private void initLogFile(File logDir) throws IOException {
		if (logDir == null) {
			throw new IOException(messages[1]);
		}
		// A missing directory is created. An existing path that is not a directory is rejected.
		if (!logDir.exists()) {
			if (!logDir.mkdirs()) {
				throw new IOException(messages[2] + logDir.getAbsolutePath());
			}
			logFile = new File(logDir, fileName);
		} else {
			if (logDir.isDirectory()) {
				logFile = new File(logDir, fileName);
			} else {
				throw new IOException(logDir.getAbsolutePath() + messages[0]);
			}
		}
	}

	private static void writeToFile(File file, String txtContent, boolean append) {
		FileOutputStream outputStream = null;
		try {
			// With append false, an existing file is truncated, and a missing file is created.
			// Errors are only printed, so callers cannot tell that a write failed.
			outputStream = new FileOutputStream(file, append);
			outputStream.write(txtContent.getBytes(Charset.forName(messages[9])));
			outputStream.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	private void appendLine(String logLine, File file) {
		if (CacheConfig.enabled) {
			// The size is checked before writing, so a file at 2,097,151 bytes still accepts one
			// more line of any length.
			if (file.length() < CacheConfig.maxLogSize) {
				writeToFile(file, logLine + "\n", true);
			}
		}

	}

	private boolean isSuccessful(Response resp) {
		// A 2xx response without this header counts as a failure, so the file is kept.
		return (resp.isSuccessful()) && (resp.header(messages[10]) != null);
	}

	private static synchronized DiskCache getInstance() {
		// Synchronized, so concurrent first calls create only one instance.
		if (instance == null) {
			instance = new DiskCache(messages[3], messages[4]);
		}
		return instance;
	}

	public static void log(Level level, LogEntry entry) {
		try {
			if (CacheConfig.enabled) {
				// Any Throwable is swallowed, so logging never throws to the caller.
				getInstance().upload(level, entry);
			}
		} catch (Throwable ignored) {
		}
	}

	public static void record(Level level, LogEntry entry) {
		log(level, entry);
	}

	/**
	 * 上传日志文件。
	 *
	 * @return 上传成功返回true，失败、异常则返回false。
	 */
	private boolean doUpload(Level level, File file) {
		Response resp;
		try {
			OkHttpClient client = createHttpClient();
			
			// The body is the whole file as it is when the request is sent.
			RequestBody body = RequestBody.create(MediaType.parse(messages[7]), file);
			Request.Builder reqBuilder = new Request.Builder();
			reqBuilder.url(uploadUrl);
			reqBuilder.header(messages[5], messages[8] + level.name);
			reqBuilder.header(messages[6], Serializer.get().format(level.id));
			reqBuilder.post(body);
			Request req = reqBuilder.build();
			resp = client.newCall(req).execute();
			try {
				return isSuccessful(resp);
			} finally {
				try {
					// The body is closed whichever way isSuccessful returns, which releases the
					// connection.
					resp.body().close();
				} catch (Exception ignored) {
				}
			}
		} catch (Exception e) {
			// Build, network and I/O errors fall through to false, so the file is kept.
			e.printStackTrace();
		}
		return false;
	}

	private void init() throws IOException {
		if (CacheConfig.enabled) {
			// If cacheDirPath is null, new File(null) throws NullPointerException, which skips the
			// executor setup below.
			initLogFile(toFile(CacheConfig.cacheDirPath));
		}
		// 当前被关闭
		if ((!CacheConfig.enabled) && (uploadExecutor != null)) {
			// The executor is static, so turning enabled off shuts down the executor shared by the
			// class.
			uploadExecutor.shutdown();
		}
		if (CacheConfig.enabled) {
			// A live executor is reused. A new one is made only if none exists or it was shut
			// down.
			if ((uploadExecutor == null) || uploadExecutor.isShutdown()) {
				uploadExecutor = Executors.newSingleThreadExecutor();
			}
		}
	}

  // 解码编码后的字符串常量
  private static String restore(String in) {
    // Same position-mod-5 XOR scheme as in CacheConfig, but with its own keys.
    char[] instab = in.toCharArray();

    for (int pos = 0; pos < instab.length; pos++)
    {
        int key;
        switch (pos % 5)
        {
            case 0: key = 40; break;
            case 1: key = 103; break;
            case 2: key = 114; break;
            case 3: key = 97; break;
            default: key = 41; break;
        }
        instab[pos] = (char) (instab[pos] ^ key);
    }

    return new String(instab).intern();
  }
}
