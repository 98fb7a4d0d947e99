/*
 * Draws home-screen widgets for ten record cards as two bitmaps of the same size, a background
 * layer and a transparent content layer, and pushes them to the launcher through RemoteViews. The
 * public calls sync, setLocale and reload store JS-side data in SharedPreferences and then call
 * notifyAll. notifyAll walks every provider's placed widget ids and calls render, which reads the
 * stored values back, sizes the bitmaps from the widget options and draws each layer through
 * drawWidget. Images load on background threads into process-wide caches: a miss draws a fallback
 * for the current frame, and the finished download calls notifyAll again so the next pass uses the
 * image. Every length goes through rp, which halves a design unit and scales it by density.
 */
package uts.sdk.modules.uaRecordsWidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.util.Log
import android.widget.RemoteViews

import io.dcloud.uts.UTSAndroid

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.HashMap
import java.util.HashSet

import org.json.JSONArray
import org.json.JSONObject

/**
 * 桌面小组件渲染（Android）：把卡片数据绘制成 Bitmap，挂到 RemoteViews 的 ImageView 上。
 *
 * 分层：背景层 + 内容层，两层用同一尺寸、同一套卡片数据绘制。
 * - 背景层：背景图（可模糊）/ 纯色背景色 / 渐变
 * - 内容层：环图 / 格子 / 柱状图 / 文本字段，透明底叠加在背景层之上
 */
object RecordsWidgetNative {
	// JS 同步过来的数据缓存（供任意时机重绘与切换语言刷新）
	private const val PREFS = "record_widget_prefs"
	/**
	 * Keys in the PREFS file. render reads these back on every pass, so new data shows on a widget
	 * only after sync or setLocale has stored it.
	 */
	private const val KEY_TITLE = "title"
	private const val KEY_SUBTITLE = "subtitle"
	private const val KEY_CARDS = "cards"
	private const val KEY_LOCALE = "locale"
	private const val KEY_AVATAR = "avatar"
	private const val TAG = "ua-records-widget"

	// 颜色常量
	private const val COLOR_PAGE = "#F7F7F7"
	private const val COLOR_CARD = "#FFFFFF"
	private const val COLOR_CELL = "#EDEDED"
	private const val COLOR_ADD = "#26405C"
	/**
	 * Start and end colors of the gradient shared by the ring arc and the horizontal progress bar.
	 */
	private const val COLOR_PROGRESS_A = "#FFD76E"
	private const val COLOR_PROGRESS_B = "#F4A63B"
	private const val COLOR_GRADIENT_A = "#FFFFFF"
	private const val COLOR_GRADIENT_B = "#FFE9DA"
	private const val COLOR_GRADIENT_C = "#FFD4BE"
	// 以下颜色仅作未配置主题色时的回退，用户配置的 fontColor / subtitleColor 优先。
	private const val COLOR_TEXT = "#080808"
	private const val COLOR_AGO = "#A4A4A4"
	private const val COLOR_NAME = "#4A4A4A"
	private const val COLOR_LABEL = "#9B9B9B"
	private const val COLOR_UNIT = "#8A8A8A"
	/**
	 * Unfilled track drawn behind rings, progress bars and bar-chart slots.
	 */
	private const val COLOR_TRACK = "#F2F2F2"
	private const val COLOR_BAR_FILL = "#F4A63B"
	// 默认用户头像位图（进程内缓存）
	@Volatile
	private var avatarBitmap: Bitmap? = null
	/**
	 * URL that avatarBitmap belongs to, or the URL currently being fetched. ensureAvatar compares
	 * against it to skip repeat work.
	 */
	@Volatile
	private var avatarUrl: String = ""
	// 正在异步下载的 URL：防止头像加载未完成时每次 sync 都重复起下载线程
	@Volatile
	private var avatarLoadingUrl: String = ""
	// 图片缓存（背景图 / 卡片头像）：key = url
	private val imageCache = Collections.synchronizedMap(HashMap<String, Bitmap>())
	/**
	 * URLs with a download thread in flight. resolveImage uses the return value of add as a claim,
	 * so only one thread starts per URL.
	 */
	private val imageLoading = Collections.synchronizedSet(HashSet<String>())
	// 默认头像贴图（res/drawable/post_1.png），无头像时兜底绘制
	@Volatile
	private var defaultStickerBitmap: Bitmap? = null
	// 字体（Quicksand 标题/环 + dingtalk 正文），随主 App 打包在 res/font
	@Volatile private var quickFont: Typeface? = null
	/**
	 * Both fonts stay null below API 26 or when loading fails, and textPaint then falls back to
	 * sans-serif with the requested style.
	 */
	@Volatile private var bodyFont: Typeface? = null
	// 上下文缓存：后台多线程任务取不到 UTSAndroid.uniActivity 时兜底
	@Volatile
	private var appContext: Context? = null

	/**
	 * Stores all five values in one batch, starts the avatar load, then redraws every placed
	 * widget at once. If the avatar is not cached yet, the widgets first draw with the fallback
	 * and are redrawn when the download thread finishes. With no context the call is dropped and
	 * nothing is stored.
	 */
	fun sync(title: String, subtitle: String, cardsJson: String, locale: String, avatar: String) {
		val context = resolveContext()
		if (context == null) {
			Log.w(TAG, "sync skipped: context unavailable")
			return
		}
		val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
		// apply() writes to disk in the background, but the in-memory SharedPreferences already
		// hold the new values, so the render calls made by notifyAll below read them.
		prefs.edit()
			.putString(KEY_TITLE, title)
			.putString(KEY_SUBTITLE, subtitle)
			.putString(KEY_CARDS, cardsJson)
			.putString(KEY_LOCALE, locale)
			.putString(KEY_AVATAR, avatar)
			.apply()
		// 异步解码头像（网络/缓存），解码完成后自动刷新一轮
		ensureAvatar(context, avatar)
		notifyAll(context)
	}

	/**
	 * Changes only the stored locale and redraws. In this file the locale only picks the
	 * fallbackCard labels, which are English for any value starting with "en".
	 */
	fun setLocale(locale: String) {
		val context = resolveContext() ?: return
		val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
		prefs.edit().putString(KEY_LOCALE, locale).apply()
		notifyAll(context)
	}

	/**
	 * Redraws all widgets from the values already stored, without changing them.
	 */
	fun reload() {
		val context = resolveContext() ?: return
		notifyAll(context)
	}

	/// 触发系统一键 pin 小组件。
	/// API 26+ 才支持；启动器不支持 / Activity 不可用时返回 false。
	fun requestPinWidget(): Boolean {
		// Requires a live activity. Returns false before API 26, when the launcher reports no pin
		// support, or when the request throws. A true result only means the pin request for the
		// feeding provider was handed to the launcher, not that the widget was placed.
		val activity = UTSAndroid.getUniActivity() ?: return false
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
		return try {
			val manager = AppWidgetManager.getInstance(activity)
			if (!manager.isRequestPinAppWidgetSupported) return false
			manager.requestPinAppWidget(ComponentName(activity, RecordsWidgetFeedingProvider::class.java), null, null)
		} catch (error: Throwable) {
			Log.e(TAG, "requestPinWidget failed", error)
			false
		}
	}

	/**
	 * After the first success the cached application context is returned without touching the
	 * activity. Download threads and later calls therefore still reach prefs and AppWidgetManager
	 * when no activity is available. Before that, a null activity yields null.
	 */
	private fun resolveContext(): Context? {
		if (appContext != null) return appContext
		val activity = UTSAndroid.getUniActivity() ?: return null
		val app = activity.applicationContext
		appContext = app
		return app
	}

	// ===== 头像 / 图片加载 =====

	private fun ensureAvatar(context: Context, url: String) {
		// An empty URL clears all avatar state, so drawAvatar falls back to the bundled sticker
		// for cards without their own avatar.
		if (url.isEmpty()) {
			avatarUrl = ""
			avatarLoadingUrl = ""
			avatarBitmap = null
			return
		}
		// This URL is already decoded and held, so there is nothing to do.
		if (url == avatarUrl && avatarBitmap != null) return
		// 同一 url 正在下载中 → 不再起新线程，下载完成后 notifyAll 会带上新头像
		if (url == avatarLoadingUrl) return
		// 先看本地缓存文件，命中则直接同步解码
		val cacheFile = File(context.cacheDir, "rw_avatar_${url.hashCode().let { if (it < 0) -it else it }}.img")
		// A cache hit decodes the file at full size on the calling thread and returns. Only a
		// miss, or a file that fails to decode, falls through to the download.
		if (cacheFile.exists()) {
			val cached = decodeFile(cacheFile)
			if (cached != null) {
				avatarUrl = url
				avatarBitmap = cached
				return
			}
		}
		// avatarUrl is set before the load finishes, and avatarBitmap is cleared. The early return
		// at the top therefore cannot fire until the download stores a bitmap, and
		// avatarLoadingUrl blocks a second thread for the same URL in the meantime.
		avatarUrl = url
		// 切换头像 url：清掉旧位图，正下载新的，避免长期挂上次的头像
		avatarLoadingUrl = url
		avatarBitmap = null
		Log.w(TAG, "avatar loading url=$url")
		// On success the thread stores the bitmap and redraws every widget. On failure it only
		// clears the loading mark, so the next sync or render call starts a new attempt. A URL
		// that a later sync replaced leaves the newer URL's state alone.
		Thread {
			val loaded = loadImage(url, cacheFile)
			if (avatarLoadingUrl == url) avatarLoadingUrl = ""
			Log.w(TAG, "avatar loaded=${loaded != null} url=$url")
			if (loaded != null && avatarUrl == url) {
				avatarBitmap = loaded
				notifyAll(context)
			}
		}.start()
	}

	// 预渲染图片（背景 / 头像）：命中缓存同步返回；未命中触发异步下载并立即返回 null。
	// 调用方约定：首次返回 null（当帧走纯色底）→ 下载完成触发 notifyAll → 下一轮命中。
	private fun resolveImage(context: Context, url: String): Bitmap? {
		if (url.isEmpty()) return null
		// A recycled bitmap in the memory cache is treated as a miss and is reloaded from disk or
		// the network.
		imageCache[url]?.let { if (!it.isRecycled) return it }
		val cacheFile = File(context.cacheDir, "rw_img_${url.hashCode().let { if (it < 0) -it else it }}.img")
		if (cacheFile.exists()) {
			// A disk hit decodes at full size and refills the memory cache, so later frames skip
			// the file read.
			decodeFile(cacheFile)?.let { imageCache[url] = it; return it }
		}
		// add returns false when another thread already claimed this URL, so this frame returns
		// null without starting a duplicate download.
		if (!imageLoading.add(url)) return null
		Log.w(TAG, "image loading url=$url")
		Thread {
			val loaded = loadImage(url, cacheFile)
			imageLoading.remove(url)
			Log.w(TAG, "image loaded=${loaded != null} url=$url")
			if (loaded != null) {
				imageCache[url] = loaded
				// Redraws through the cached application context. If none was ever cached, the
				// image waits in imageCache until the next render reaches it.
				appContext?.let { notifyAll(it) }
			}
		}.start()
		return null
	}

	/**
	 * Shared loader for the avatar cache and the image cache. It picks the byte source by prefix:
	 * anything starting with "http" (which includes https), data: URIs, or else a local path. It
	 * writes the raw bytes to cacheFile if that file is not there yet and returns a downscaled
	 * decode. Any exception, empty bytes or failed decode gives null.
	 */
	private fun loadImage(url: String, cacheFile: File): Bitmap? {
		return try {
			val bytes = when {
				url.startsWith("http") -> downloadBytes(url)
				url.startsWith("data:") -> decodeDataUri(url)
				else -> readLocalBytes(url)
			} ?: return null
			if (bytes.isEmpty()) return null
			try {
				// A failed cache write is ignored, and the decoded bitmap is still returned.
				if (!cacheFile.exists()) cacheFile.outputStream().use { it.write(bytes) }
			} catch (_: Throwable) {}
			// With 240 as the target, decodeScaled keeps the longest decoded side at or below 480
			// px.
			decodeScaled(bytes, 240)
		} catch (error: Throwable) {
			Log.e(TAG, "loadImage failed", error)
			null
		}
	}

	/**
	 * Connect and read timeouts are both 8 s. The redirect flag applies only to HTTP connections.
	 * Errors propagate to the catch in loadImage.
	 */
	private fun downloadBytes(url: String): ByteArray {
		val connection = URL(url).openConnection().apply {
			connectTimeout = 8000
			readTimeout = 8000
		}
		(connection as? HttpURLConnection)?.instanceFollowRedirects = true
		return connection.getInputStream().use { it.readBytes() }
	}

	private fun decodeDataUri(url: String): ByteArray? {
		// Everything after the first comma is decoded as Base64, and the media type before it is
		// not checked. A missing comma or invalid Base64 gives null.
		val comma = url.indexOf(',')
		if (comma < 0) return null
		return try {
			Base64.decode(url.substring(comma + 1), Base64.DEFAULT)
		} catch (_: Throwable) {
			null
		}
	}

	private fun readLocalBytes(url: String): ByteArray? {
		val path = url.replace("file://", "")
		return try {
			File(path).readBytes()
		} catch (_: Throwable) {
			null
		}
	}

	private fun decodeFile(file: File): Bitmap? {
		return try {
			// Full-resolution decode. BitmapFactory returns null for data it cannot decode, and
			// exceptions are also turned into null.
			BitmapFactory.decodeFile(file.absolutePath)
		} catch (_: Throwable) {
			null
		}
	}

	// 两遍解码 + 按采样率缩放，避免原图占用过多内存
	private fun decodeScaled(bytes: ByteArray, maxSize: Int): Bitmap? {
		// The first pass reads only the dimensions. sample then doubles until the longest side
		// divided by it is at most 2 × maxSize. Example: a 2000×1500 image with maxSize 240 goes
		// 1→2→4→8, because 2000/4 = 500 > 480 and 2000/8 = 250, so it decodes at about 250×188.
		val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
		BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
		var sample = 1
		val largest = maxOf(options.outWidth, options.outHeight)
		while (largest / sample > maxSize * 2) sample *= 2
		val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sample }
		return try {
			// When the bounds pass fails, outWidth and outHeight are -1, the loop never runs, and
			// this decode returns null for the unreadable bytes.
			BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOptions)
		} catch (_: Throwable) {
			null
		}
	}

	// ===== 绘制调度 =====

	private data class WidgetBinding(
		val provider: Class<out AppWidgetProvider>,
		val cardKey: String,
		val large: Boolean
	)

	// 10 个卡片 → 10 个 Provider；喂养为大图，其余卡片为小图。
	private fun bindings(): List<WidgetBinding> = listOf(
		WidgetBinding(RecordsWidgetFeedingProvider::class.java, "feeding", true),
		WidgetBinding(RecordsWidgetAvatarRingProvider::class.java, "feeding_ring", false),
		WidgetBinding(RecordsWidgetSleepProvider::class.java, "sleep", false),
		WidgetBinding(RecordsWidgetDiaperProvider::class.java, "diaper", false),
		WidgetBinding(RecordsWidgetStoolProvider::class.java, "stool", false),
		WidgetBinding(RecordsWidgetSolidProvider::class.java, "solid", false),
		WidgetBinding(RecordsWidgetSupplementProvider::class.java, "supplement", false),
		WidgetBinding(RecordsWidgetWaterProvider::class.java, "water", false),
		WidgetBinding(RecordsWidgetWeightProvider::class.java, "weight", false),
		WidgetBinding(RecordsWidgetHeightProvider::class.java, "height", false)
	)

	/**
	 * Redraws every placed widget of every binding. Failures are caught per binding, so one broken
	 * card type is logged and the other providers still update. It runs on whichever thread calls
	 * it, including the download threads.
	 */
	private fun notifyAll(context: Context) {
		val manager = AppWidgetManager.getInstance(context)
		for (binding in bindings()) {
			try {
				val ids = manager.getAppWidgetIds(ComponentName(context, binding.provider))
				for (id in ids) {
					render(context, manager, id, binding.cardKey, binding.large)
				}
			} catch (error: Throwable) {
				Log.e(TAG, "notifyAll failed for ${binding.cardKey}", error)
			}
		}
	}

	// 双层渲染主入口
	fun render(context: Context, manager: AppWidgetManager, widgetId: Int, cardKey: String, large: Boolean) {
		// The title key is stored by sync but not read here. The locale defaults to zh-CN when
		// nothing was stored, and the cards JSON is parsed again for each of the two layers.
		val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
		val subtitle = prefs.getString(KEY_SUBTITLE, "") ?: ""
		val locale = prefs.getString(KEY_LOCALE, "zh-CN") ?: "zh-CN"
		val cardsJson = prefs.getString(KEY_CARDS, "") ?: ""

		// 懒拉头像（避免 sync 里没下载的情况）
		val currentAvatarUrl = prefs.getString(KEY_AVATAR, "") ?: ""
		// render can run without any sync in this process, so the stored avatar URL is checked
		// here as well. ensureAvatar returns at once when that URL is already held or loading.
		if (currentAvatarUrl.isNotEmpty()) ensureAvatar(context, currentAvatarUrl)

		// 尺寸：取系统给出的最小宽高与基准尺寸的较大值
		val options = try {
			manager.getAppWidgetOptions(widgetId)
		} catch (_: Throwable) {
			null
		}
		// The base size is 250 dp for the large feeding card and 110 dp for all other cards.
		val baseWidth = if (large) 250 else 110
		val baseHeight = if (large) 250 else 110
		val minDpWidth = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, baseWidth) ?: baseWidth
		val minDpHeight = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, baseHeight) ?: baseHeight
		// 钳位到 [基准尺寸, 512dp]，再换算为像素
		val dpWidth = maxOf(minDpWidth, baseWidth).coerceIn(baseWidth, 512)
		val dpHeight = maxOf(minDpHeight, baseHeight).coerceIn(baseHeight, 512)
		val density = context.resources.displayMetrics.density
		val w = (dpWidth * density).toInt().coerceAtLeast(1)
		val h = (dpHeight * density).toInt().coerceAtLeast(1)

		// The first pass stops right after the background. The second skips it and leaves
		// transparent pixels, so the layout's two ImageViews stack content over background.
		val bgBitmap = drawWidget(context, w, h, subtitle, cardsJson, locale, cardKey, large, backgroundOnly = true)
		val contentBitmap = drawWidget(context, w, h, subtitle, cardsJson, locale, cardKey, large, contentOnly = true)

		// The layout must contain the background image, content image and root ids used below.
		val views = RemoteViews(context.packageName, R.layout.record_widget)
		views.setImageViewBitmap(R.id.record_widget_bg_image, bgBitmap)
		views.setImageViewBitmap(R.id.record_widget_image, contentBitmap)
		val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
		if (launch != null) {
			// The ring variant opens the same add target as the feeding card.
			val key = if (cardKey == "feeding_ring") "feeding" else cardKey
			launch.action = Intent.ACTION_VIEW
			// The millisecond timestamp makes the intent data differ on every render.
			launch.data = Uri.parse("fenrinix://add?type=$key&t=" + System.currentTimeMillis())
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
			// requestCode 按卡片 key 区分（环变体与喂养卡共用 "feeding"）
			val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
			val pending = PendingIntent.getActivity(context, key.hashCode(), launch, piFlags)
			views.setOnClickPendingIntent(R.id.record_widget_root, pending)
		}
		manager.updateAppWidget(widgetId, views)
	}

	// backgroundOnly：只画背景层（底图 ImageView）
	// contentOnly：只画内容层，背景透明（前景 ImageView）
	private fun drawWidget(
		context: Context,
		w: Int,
		h: Int,
		subtitle: String,
		cardsJson: String,
		locale: String,
		cardKey: String,
		large: Boolean,
		backgroundOnly: Boolean = false,
		contentOnly: Boolean = false
	): Bitmap {
		// Builds one w×h ARGB bitmap and fills it according to the flags. With neither flag set,
		// both layers would be drawn into one bitmap.
		val density = context.resources.displayMetrics.density
		val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
		val canvas = Canvas(bitmap)
		val paint = Paint(Paint.ANTI_ALIAS_FLAG)
		ensureFonts(context)

		if (w <= 0 || h <= 0) return bitmap

		// 选卡：ring 变体固定喂养卡，其它按 key 匹配；缺省用 fallback
		val ring = cardKey == "feeding_ring"
		val targetKey = if (ring) "feeding" else cardKey
		val cards = parseCards(cardsJson)
		// Card lookup order is the exact cardKey, then "feeding" for the ring variant, then a
		// placeholder from fallbackCard showing "--" under the locale's label. An empty or
		// unparseable cards JSON therefore still draws a labelled card. With duplicate keys, the
		// first match wins.
		val card = cards.firstOrNull { it.key == cardKey } ?: cards.firstOrNull { it.key == targetKey } ?: fallbackCard(targetKey, locale)
		val accent = if (card.accent.isNotEmpty()) card.accent else fallbackAccent(targetKey)

		val wf = w.toFloat()
		val hf = h.toFloat()
		// Corner radius is 32 design units, for example 48 px at density 3.
		val radius = rp(32f, density, false)

		if (!contentOnly) {
			// 背景层：图片背景（可模糊）> 自定义背景色 > 默认渐变
			val edgeRect = RectF(0f, 0f, wf, hf)
			// resolveImage returns null while the image downloads. This frame then uses the color
			// or gradient branch, and the notifyAll from the download redraws it with the image.
			val bgImage = if (card.background.isNotEmpty()) resolveImage(context, card.background) else null
			var bgBitmap = bgImage
			// The blurred copy is not cached, so the blur runs again on every background pass.
			if (bgBitmap != null && card.blur && !bgBitmap.isRecycled) bgBitmap = blurBitmap(bgBitmap)
			if (bgBitmap != null && !bgBitmap.isRecycled) {
				drawImageBackground(canvas, bgBitmap, wf, hf, radius)
				paint.shader = null
				paint.color = Color.WHITE
				// A white veil at alpha 20 of 255, about 8 %, laid over the image.
				paint.alpha = 20
				canvas.drawRoundRect(edgeRect, radius, radius, paint)
				paint.alpha = 255
			} else if (card.backgroundColor.isNotEmpty()) {
				paint.shader = null
				// An unparseable backgroundColor falls back to the accent color.
				paint.color = parseColor(card.backgroundColor, accent)
				canvas.drawRoundRect(edgeRect, radius, radius, paint)
			} else {
				// Each stop keeps 20 %, 35 % and 50 % of the accent mixed with white. The gradient
				// runs diagonally over only the top 18 % of the height, and CLAMP holds the last
				// color beyond it, so most of the card shows the bottom color.
				val topColor = lighten(accent, 0.20f)
				val midColor = lighten(accent, 0.35f)
				val bottomColor = lighten(accent, 0.50f)
				paint.shader = LinearGradient(0f, 0f, wf, hf * 0.18f, intArrayOf(topColor, midColor, bottomColor), floatArrayOf(0f, 0.52f, 1f), Shader.TileMode.CLAMP)
				canvas.drawRoundRect(edgeRect, radius, radius, paint)
				paint.shader = null
			}
		}

		if (backgroundOnly) return bitmap

		// 内容裁剪到区域，防止单个条目超长挤到相邻区域
		canvas.save()
		// The clip is undone by the restore call after the layout is drawn.
		canvas.clipRect(RectF(0f, 0f, wf, hf))

		// 环变体：进度环 + 头像 + 时长；其它卡：标题/头像/值/metas
		if (ring) {
			// The diaper medium layout applies only to diaper widgets of a small binding whose
			// bitmap is more than 1.6 times as wide as it is tall, for example 250×110 dp. Every
			// other non-ring card uses drawCard, which is compact for every binding except
			// feeding.
			drawRing(context, canvas, paint, card, subtitle, wf, hf, density)
		} else if (cardKey == "diaper" && !large && wf > hf * 1.6f) {
			// 纸尿裤中等尺寸（4×2）：头像 + 字段列 + 右侧 4×6 格子
			drawDiaperMedium(context, canvas, paint, card, subtitle, wf, hf, density)
		} else {
			drawCard(context, canvas, paint, card, subtitle, 0f, 0f, wf, hf, density, !large)
		}

		canvas.restore()

		return bitmap
	}

	// 环 Provider：进度环（内含头像）> 时长 > 小字，自上而下堆叠
	private fun drawRing(context: Context, canvas: Canvas, paint: Paint, card: WidgetCard, subtitle: String, width: Float, height: Float, density: Float) {
		// Layout is worked out from the bottom up. The sinceLast line sits on textBottom, the
		// value line sits above it, and the ring gets the remaining band from pad down, which is
		// never less than minStripe.
		val pad = rp(10f, density, true)
		// Value text uses progressText first, then value plus unit unless the value is empty or
		// "--", and otherwise "--".
		val valueText = if (card.progressText.isNotEmpty()) card.progressText else if (card.value.isNotEmpty() && card.value != "--") card.value + card.unit else "--"
		// sinceLast 文案显示为时长下方的小字
		val durationText = card.sinceLast
		val durationPaint = textPaint(cardTextColor(card), rp(34f, density, true), Typeface.BOLD, true)
		val smallPaint = textPaint(cardSubtitleColor(card, COLOR_AGO), rp(23f, density, true), Typeface.NORMAL, true)
		val innerWidth = width - pad * 2
		val smallText = clipText(durationText, smallPaint, innerWidth)
		val smallGap = rp(3f, density, true)
		val smallHeight = if (smallText.isEmpty()) 0f else smallPaint.textSize + smallGap
		val textGap = rp(18f, density, true)
		val textBottom = height - pad
		// 时长留在卡片底部；有下方小字时，抬高时长并缩小环，避免环图被时长压住。
		val minStripe = rp(40f, density, true)
		val availHeight = (textBottom - textGap - durationPaint.textSize - smallHeight).coerceAtLeast(minStripe + pad) - pad
		val ringSize = minOf(innerWidth, availHeight) * 0.86f
		if (ringSize <= 0) return
		val stroke = rp(20f, density, true)
		val centerX = width / 2f
		val centerY = pad + availHeight / 2f
		// Radius is measured to the middle of the stroke, so the stroke's outer edge lands exactly
		// on ringSize.
		val radius = (ringSize / 2f - stroke / 2f).coerceAtLeast(0f)

		// 环底（浅灰）
		paint.style = Paint.Style.STROKE
		paint.strokeWidth = stroke
		paint.strokeCap = Paint.Cap.ROUND
		paint.shader = null
		paint.color = Color.parseColor(COLOR_TRACK)
		canvas.drawCircle(centerX, centerY, radius, paint)

		// Progress is clamped to 0..100, and a card without progress (-1) draws only the track.
		// Example: 75 sweeps 270° clockwise from the 12 o'clock position at -90°.
		val progress = card.progress.coerceIn(0, 100)
		if (progress > 0 && radius > 0) {
			val rect = RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius)
			paint.shader = LinearGradient(centerX - radius, centerY - radius, centerX + radius, centerY + radius, Color.parseColor(COLOR_PROGRESS_A), Color.parseColor(COLOR_PROGRESS_B), Shader.TileMode.CLAMP)
			canvas.drawArc(rect, -90f, 360f * progress / 100f, false, paint)
			paint.shader = null
		}
		// FILL is restored because the shared paint is reused for the fallback circle in
		// drawAvatar.
		paint.style = Paint.Style.FILL

		// 环内头像（自适应框 64%）
		val avatarBox = ringSize * 0.64f
		drawAvatar(context, canvas, paint, card.avatar, centerX - avatarBox / 2f, centerY - avatarBox / 2f, avatarBox, subtitle, density, true)

		// 时长：居中
		val durationWidth = durationPaint.measureText(valueText)
		// The value baseline sits smallHeight above textBottom, so it drops onto the bottom edge
		// when there is no sinceLast text.
		canvas.drawText(valueText, centerX - durationWidth / 2f, textBottom - smallHeight, durationPaint)
		if (smallText.isNotEmpty()) {
			val smallWidth = smallPaint.measureText(smallText)
			canvas.drawText(smallText, centerX - smallWidth / 2f, textBottom, smallPaint)
		}
	}

	// 纸尿裤 Provider 中等尺寸（4×2）：左侧头像 + 中列字段（标题 / 总数 / 首条 meta）+ 右侧 4×6 格子。
	// 卡体 0..cardW、0..cardH；内部留 pad 内边距。
	private fun drawDiaperMedium(context: Context, canvas: Canvas, paint: Paint, card: WidgetCard, subtitle: String, cardW: Float, cardH: Float, density: Float) {
		// The card is split into horizontal bands: an avatar square (the smaller of content height
		// and 30 % of width), a gap, a text column 32 % of width, another gap, and a 6×4 grid
		// filling whatever width is left.
		val pad = rp(24f, density, false)
		val gap = rp(20f, density, false)
		val contentH = (cardH - pad * 2).coerceAtLeast(0f)
		// 头像区域（最多 30% 卡宽），垂直居中。
		val iconArea = minOf(contentH, cardW * 0.30f)
		val iconLeft = pad
		val iconTop = pad + (contentH - iconArea) / 2f
		drawAvatar(context, canvas, paint, card.avatar, iconLeft, iconTop, iconArea, subtitle, density, false)

		// 中列（标题+值 / meta）宽 = 卡宽 32%
		val labelColor = cardTextColor(card)
		val labelSize = rp(28f, density, false)
		val leftW = cardW * 0.32f
		val leftLeft = pad + iconArea + gap
		val labelPaint = textPaint(labelColor, labelSize, Typeface.BOLD)
		val valuePaint = textPaint(cardTextColor(card), rp(42f, density, false), Typeface.BOLD, true)
		val metaRowPaint = textPaint(cardSubtitleColor(card, COLOR_LABEL), rp(20f, density, false), Typeface.NORMAL)
		val metaBoldPaint = textPaint(cardTextColor(card), rp(26f, density, false), Typeface.BOLD)
		val metaAgoPaint = textPaint(cardSubtitleColor(card, COLOR_AGO), rp(20f, density, false), Typeface.NORMAL)
		// 首条 meta 优先；无 metaRows 时退回顶层 last/lastAgo。
		val firstMeta = card.metaRows.firstOrNull()
		val metaLabel = firstMeta?.label ?: ""
		// The value falls back to card.last when there is no meta row, and shows "--" when both
		// are empty.
		val metaValue = (firstMeta?.value ?: card.last).ifEmpty { "--" }
		// With a first meta row present, its own ago is used even when empty. The card's lastAgo
		// is used only when metaRows is empty.
		val metaAgo = if (firstMeta != null) firstMeta.ago else card.lastAgo

		val iconGap = rp(6f, density, false)
		val badgeSize = rp(38f, density, false)
		val textIconGap = rp(10f, density, false)
		// 图标+标题 / 总数 / meta 标签+值 / ago 依次排列，整体垂直居中
		val rowHeight = maxOf(badgeSize, labelPaint.textSize)
		val subRowH = maxOf(metaRowPaint.textSize, metaBoldPaint.textSize)
		// Block height is the badge row, total row and meta row plus an optional ago row, each
		// separated by iconGap. sectionTop centers this block in the content height.
		val ladder = rowHeight + iconGap + valuePaint.textSize + iconGap + subRowH
		val sectionH = ladder + if (metaAgo.isNotEmpty()) iconGap + metaAgoPaint.textSize else 0f
		val sectionTop = (contentH - sectionH) / 2f + pad

		// 图标 badge + 标题（超出时裁切为 "…"）
		paint.color = parseColor(card.accent, fallbackAccent(card.key))
		canvas.drawRoundRect(RectF(leftLeft, sectionTop, leftLeft + badgeSize, sectionTop + badgeSize), rp(10f, density, false), rp(10f, density, false), paint)
		drawIcon(context, canvas, iconRes(card.key), leftLeft, sectionTop, badgeSize, rp(22f, density, false))
		val labelY = sectionTop + badgeSize / 2f + textCenterOffset(labelPaint)
		// Label width runs from just after the badge to the column's right edge, and is clamped to
		// zero.
		canvas.drawText(clipText(card.label, labelPaint, (leftLeft + leftW - (leftLeft + badgeSize + textIconGap)).coerceAtLeast(0f)), leftLeft + badgeSize + textIconGap, labelY, labelPaint)
		// 总数 / meta 标签+值 / ago
		var rowY = sectionTop + rowHeight + iconGap
		// Shows total, falling back to value when total is empty, clipped to the column width.
		canvas.drawText(clipText(if (card.total.isEmpty()) card.value else card.total, valuePaint, leftW), leftLeft, rowY + valuePaint.textSize, valuePaint)
		rowY += valuePaint.textSize + iconGap
		val subY = rowY + subRowH
		val metaLabelW: Float
		if (metaLabel.isNotEmpty()) {
			canvas.drawText(clipText(metaLabel, metaRowPaint, leftW), leftLeft, subY, metaRowPaint)
			// The value starts after the full unclipped label width plus 8 units, even when the
			// label itself was clipped.
			metaLabelW = metaRowPaint.measureText(metaLabel) + rp(8f, density, false)
		} else {
			metaLabelW = 0f
		}
		canvas.drawText(clipText(metaValue, metaBoldPaint, (leftLeft + leftW - (leftLeft + metaLabelW)).coerceAtLeast(0f)), leftLeft + metaLabelW, subY, metaBoldPaint)
		if (metaAgo.isNotEmpty()) {
			canvas.drawText(clipText(metaAgo, metaAgoPaint, leftW), leftLeft, rowY + subRowH + iconGap + metaAgoPaint.textSize, metaAgoPaint)
		}

		// 右侧 4×6 格子（24 格），缺失的格子画灰色
		val gridLeft = leftLeft + leftW + gap
		val gridW = (cardW - pad - gridLeft).coerceAtLeast(0f)
		val cols = 6
		val rows = 4
		val cellGap = rp(6f, density, false)
		val cellW = ((gridW - cellGap * (cols - 1)) / cols).coerceAtLeast(0f)
		val cellH = ((contentH - cellGap * (rows - 1)) / rows).coerceAtLeast(0f)
		val radiusCell = rp(6f, density, false)
		// The 24 cells fill row by row, so index 7 lands in column 1, row 1. Cells beyond the end
		// of hourCells draw in the gray cell color at full alpha.
		for (index in 0 until cols * rows) {
			val cell = card.hourCells.getOrNull(index)
			paint.color = cell?.color ?: Color.parseColor(COLOR_CELL)
			paint.alpha = (((cell?.alpha ?: 1f).coerceIn(0f, 1f)) * 255).toInt()
			val col = index % cols
			val row = index / cols
			val x = gridLeft + col * (cellW + cellGap)
			val y = pad + row * (cellH + cellGap)
			canvas.drawRoundRect(RectF(x, y, x + cellW, y + cellH), radiusCell, radiusCell, paint)
		}
		// Alpha is reset because the shared paint is reused by later drawing.
		paint.alpha = 255
	}

	// 通用卡片：compact 为小卡布局，否则为大卡布局
	private fun drawCard(context: Context, canvas: Canvas, paint: Paint, card: WidgetCard, subtitle: String, left: Float, top: Float, right: Float, bottom: Float, density: Float, compact: Boolean) {
		// A cursor runs down the card. First comes the icon, label and avatar row, then the value
		// line and an optional progress bar. Meta rows, bars, hour cells and the measure chart
		// then each draw in turn, limited by footerTextY, and the remark baseline sits on
		// footerBottom.
		val insetX = rp(if (compact) 28f else 36f, density, compact)
		val insetY = rp(if (compact) 28f else 36f, density, compact)
		val cx = left + insetX
		val rightEdge = right - insetX
		// 体重/身高卡底部额外留 12dp
		val metaInsetY = if (card.key == "weight" || card.key == "height") rp(12f, density, compact) else 0f
		val iy = top + insetY
		val footerBottom = bottom - insetY - metaInsetY

		// 补剂 / 体重 / 身高 / 喝水的小卡在底部显示备注（compact = 非大卡）
		val showRemark = card.key == "supplement" || card.key == "weight" || card.key == "height" || card.key == "water"
		// The remark is sinceLast, or else lastAgo, and appears only on compact supplement,
		// weight, height and water cards.
		val remark: String = if (compact && showRemark) {
			if (card.sinceLast.isNotEmpty()) card.sinceLast else card.lastAgo
		} else ""
		val remarkPaint = if (remark.isNotEmpty()) textPaint(cardSubtitleColor(card, COLOR_AGO), rp(25f, density, compact), Typeface.NORMAL) else null
		// footerTextY reserves the remark height plus 6 units above footerBottom. With no remark
		// it equals footerBottom.
		val footerTextY = footerBottom - (remarkPaint?.let { it.textSize + rp(6f, density, compact) } ?: 0f)

		val iconSize = rp(48f, density, compact)
		// 标题与头像共用首行
		val labelSize = rp(if (compact) 28f else 32f, density, compact)
		val avatarBox = rp(if (compact) 100f else 120f, density, compact)

		paint.color = parseColor(card.accent, fallbackAccent(card.key))
		canvas.drawRoundRect(RectF(cx, iy, cx + iconSize, iy + iconSize), rp(16f, density, compact), rp(16f, density, compact), paint)
		drawIcon(context, canvas, iconRes(card.key), cx, iy, iconSize, rp(28f, density, compact))

		val labelPaint = textPaint(cardTextColor(card), labelSize, Typeface.BOLD)
		val labelY = iy + iconSize / 2f + textCenterOffset(labelPaint)
		val labelX = cx + iconSize + rp(20f, density, compact)

		// subtitle：仅大卡绘制，右对齐在头像左侧；compact 不画，也不为它预留空间。
		val subSize = rp(if (compact) 25f else 24f, density, compact)
		val subPaint = textPaint(cardSubtitleColor(card, COLOR_NAME), subSize, Typeface.BOLD)
		val hasSubtitle = !compact && subtitle.isNotEmpty()
		val subtitleGap = rp(12f, density, compact)
		val subtitleLeftInset = if (hasSubtitle) rp(10f, density, compact) else 0f

		val avX = rightEdge - avatarBox
		// The subtitle is right-aligned to subtitleRightEdge, 10 units left of the avatar.
		// subAvail is the width between the label start plus a gap and that edge.
		val subtitleRightEdge = avX - subtitleLeftInset
		val subAvail = (subtitleRightEdge - (labelX + subtitleGap)).coerceAtLeast(0f)

		// 标题右边界：有 subtitle 时止于 subtitle 区域，否则止于头像左侧。
		val labelMaxRight = (if (hasSubtitle) subtitleRightEdge - minOf(subPaint.measureText(subtitle), subAvail) else avX) - subtitleGap
		canvas.drawText(clipText(card.label, labelPaint, labelMaxRight - labelX), labelX, labelY, labelPaint)
		val avYCalc = iy + (iconSize - avatarBox) / 2f
		// avYCalc centers the avatar on the icon row. maxOf keeps it from starting above the top
		// of the card.
		val avY = maxOf(top, avYCalc)
		drawAvatar(context, canvas, paint, card.avatar, avX, avY, avatarBox, subtitle, density, compact)
		// The subtitle is skipped when 8 units or less of width remain.
		if (hasSubtitle && subAvail > rp(8f, density, compact)) {
			val measured = subPaint.measureText(subtitle)
			val drawW = minOf(measured, subAvail)
			val subY = avY + avatarBox / 2f + textCenterOffset(subPaint)
			canvas.drawText(clipText(subtitle, subPaint, subAvail), subtitleRightEdge - drawW, subY, subPaint)
		}

		// 值：位于标题/头像行下方
		val valueY = iy + maxOf(iconSize, avatarBox) + rp(20f, density, compact)
		val valuePaint = textPaint(cardTextColor(card), rp(61f, density, compact), Typeface.BOLD, true)
		val valueBaseline = valueY + valuePaint.textSize
		// 值按卡片宽度裁切
		val cardWidth = rightEdge - cx
		val clippedValue = clipText(card.value, valuePaint, cardWidth)
		canvas.drawText(clippedValue, cx, valueBaseline, valuePaint)
		// valueSub 用较小字号紧跟在值后
		var valueAdvance = valuePaint.measureText(clippedValue)
		if (card.valueSub.isNotEmpty()) {
			val subPaint = textPaint(cardTextColor(card), rp(32f, density, compact), Typeface.BOLD, true)
			canvas.drawText(card.valueSub, cx + valueAdvance + rp(4f, density, compact), valueBaseline, subPaint)
			valueAdvance += rp(4f, density, compact) + subPaint.measureText(card.valueSub)
		}
		if (card.unit.isNotEmpty()) {
			val unitPaint = textPaint(cardSubtitleColor(card, COLOR_UNIT), rp(28f, density, compact), Typeface.NORMAL)
			val unitX = cx + valueAdvance + rp(8f, density, compact)
			canvas.drawText(clipText(card.unit, unitPaint, rightEdge - unitX), unitX, valueBaseline, unitPaint)
		}

		var cursor = valueBaseline + rp(6f, density, compact)

		// 进度条
		if (card.progress >= 0) {
			val progressTop = cursor + rp(12f, density, compact)
			val progressHeight = rp(9f, density, compact)
			paint.color = Color.parseColor(COLOR_TRACK)
			val radiusProgress = progressHeight / 2f
			canvas.drawRoundRect(RectF(cx, progressTop, rightEdge, progressTop + progressHeight), radiusProgress, radiusProgress, paint)

			// Example: 40 on a 300 px track fills 120 px with the gradient.
			val fillWidth = (rightEdge - cx) * (card.progress.coerceIn(0, 100) / 100f)
			if (fillWidth > 0) {
				paint.shader = LinearGradient(cx, 0f, cx + fillWidth, 0f, Color.parseColor(COLOR_PROGRESS_A), Color.parseColor(COLOR_PROGRESS_B), Shader.TileMode.CLAMP)
				canvas.drawRoundRect(RectF(cx, progressTop, cx + fillWidth, progressTop + progressHeight), radiusProgress, radiusProgress, paint)
				paint.shader = null
			}
			cursor = progressTop + progressHeight
		}

		// meta 行数据与 measure 折线不共存（measure 是独立体征区）
		if (card.measure == null && card.metaRows.isNotEmpty()) {
			// drawMeta returns the bottom of its slot rows, capped at footerTextY.
			cursor = drawMeta(canvas, paint, card, cx, cursor, rightEdge, footerTextY, density, compact)
		}

		// 柱状图：占用到 footerTextY 为止的剩余区间
		if (card.bars.isNotEmpty()) {
			val barsGap = rp(if (compact) 10f else 16f, density, compact)
			cursor += barsGap
			val barLabelPaint = textPaint(cardSubtitleColor(card, COLOR_AGO), rp(21f, density, compact), Typeface.NORMAL)
			val hasBarLabels = card.barLabels.any { it.isNotEmpty() }
			val labelReserve = if (hasBarLabels) (barLabelPaint.textSize + rp(4f, density, compact)) else 0f
			// 柱高区间：从 cursor 到 footerTextY，扣除标签行
			val barRegionH = (footerTextY - cursor - labelReserve)
			if (barRegionH > rp(24f, density, compact)) {
				val barGap = rp(3f, density, compact)
				val count = card.bars.size
				// Example: 7 compact bars across 300 px at density 3, with gaps of about 3.9 px,
				// come out about 39.5 px wide each.
				val barWidth = ((rightEdge - cx) - barGap * (count - 1)) / count
				if (barWidth > 0) {
					for ((i, value) in card.bars.withIndex()) {
						val bx = cx + i * (barWidth + barGap)
						val barRight = bx + barWidth
						// 背景槽
						paint.color = Color.parseColor(COLOR_TRACK)
						paint.alpha = (.2f * 255).toInt()
						canvas.drawRoundRect(RectF(bx, cursor, barRight, cursor + barRegionH), rp(4f, density, compact), rp(4f, density, compact), paint)
						paint.alpha = 255
						// 填充（0 不画）
						if (value > 0) {
							// Bar values are percentages, so 50 fills the lower half of the slot.
							val fillH = (value.coerceIn(0, 100) / 100f) * barRegionH
							paint.color = Color.parseColor(COLOR_BAR_FILL)
							canvas.drawRoundRect(RectF(bx, cursor + barRegionH - fillH, barRight, cursor + barRegionH), rp(4f, density, compact), rp(4f, density, compact), paint)
						}
					}
					// 每根柱底部标签
					if (hasBarLabels) {
						// Labels are centered under their bars. A missing or empty label leaves
						// that position blank.
						val labelY = cursor + barRegionH + rp(4f, density, compact) + barLabelPaint.textSize
						barLabelPaint.textAlign = Paint.Align.CENTER
						for ((i, _) in card.bars.withIndex()) {
							val bx = cx + i * (barWidth + barGap)
							val label = card.barLabels.getOrNull(i) ?: ""
							if (label.isNotEmpty()) canvas.drawText(label, bx + barWidth / 2f, labelY, barLabelPaint)
						}
						barLabelPaint.textAlign = Paint.Align.LEFT
					}
				}
				// After a drawn chart, cursor jumps to footerTextY, so anything drawn later starts
				// at the footer.
				cursor = footerTextY
			}
		}

		// 小时小方块（每行 12 个）
		if (card.hourCells.isNotEmpty()) {
			val cellsGap = rp(if (compact) 10f else 16f, density, compact)
			cursor += cellsGap
			val cols = 12
			val cellGap = rp(4f, density, compact)
			// The row count rounds up, so 24 cells give 2 rows and 13 cells also give 2.
			val rows = (card.hourCells.size + cols - 1) / cols
			val available = footerTextY - cursor
			// 方块边长取按宽、按高适配的较小值
			val fitW = (rightEdge - cx) - cellGap * (cols - 1)
			val fitH = if (rows > 0) available - cellGap * (rows - 1) else 0f
			// Cell size is the smaller of the width fit and the height fit, so the squares never
			// overflow in either direction.
			val cellSize = minOf(fitW / cols, fitH / rows)
			if (cellSize > 0) {
				// 居中对齐：方块顶部到 footerTextY 的剩余空间均分
				val blockH = rows * cellSize + cellGap * (rows - 1)
				// The grid is centered vertically in the space between cursor and footerTextY.
				val startY = cursor + (available - blockH) / 2f
				for ((i, cell) in card.hourCells.withIndex()) {
					val col = i % cols
					val row = i / cols
					val x = cx + col * (cellSize + cellGap)
					val y = startY + row * (cellSize + cellGap)
					paint.color = cell.color
					paint.alpha = (cell.alpha.coerceIn(0f, 1f) * 255).toInt()
					val r2 = rp(3f, density, compact)
					canvas.drawRoundRect(RectF(x, y, x + cellSize, y + cellSize), r2, r2, paint)
				}
				paint.alpha = 255
				cursor = footerTextY
			}
		}

		if (card.measure != null) {
			// The chart gets whatever space is left. After bars or hour cells have moved cursor to
			// footerTextY, drawMeasure draws at most its date line and returns.
			drawMeasure(canvas, paint, card.measure, cx, cursor, rightEdge, footerTextY, density, compact, cardSubtitleColor(card, COLOR_AGO))
		}

		// 底部备注
		if (remarkPaint != null) {
			canvas.drawText(clipText(remark, remarkPaint, rightEdge - cx), cx, footerBottom, remarkPaint)
		}
	}

	// meta 栏：多行 meta 按列排布，返回占用到的底部位置
	// metaSingle = true → 1 列；否则 2 列
	private fun drawMeta(canvas: Canvas, paint: Paint, card: WidgetCard, left: Float, top: Float, right: Float, maxY: Float, density: Float, compact: Boolean): Float {
		// Rows fill left to right, then top to bottom. Each row takes a fixed 72-unit slot holding
		// the label, the value and an optional ago line.
		val cols = if (card.metaSingle) 1 else 2
		val metaGap = rp(12f, density, compact)
		val colW = (right - left - metaGap * (cols - 1)) / cols
		val labelSize = rp(22f, density, compact)
		val valueSize = rp(26f, density, compact)
		val agoSize = rp(21f, density, compact)
		val labelPaint = textPaint(cardSubtitleColor(card, COLOR_LABEL), labelSize, Typeface.NORMAL)
		val valuePaint = textPaint(cardTextColor(card), valueSize, Typeface.BOLD)
		val agoPaint = textPaint(cardSubtitleColor(card, COLOR_AGO), agoSize, Typeface.NORMAL)
		// 每行固定高度
		val rowH = rp(72f, density, compact)
		// compact 不留顶部间距
		val topPad = if (compact) 0f else rp(20f, density, compact)
		for ((i, row) in card.metaRows.withIndex()) {
			val col = i % cols
			val rowIndex = i / cols
			val x = left + col * (colW + metaGap)
			val baseline = top + topPad + labelPaint.textSize + rowIndex * rowH
			// Rows whose top would start below maxY are skipped. A row starting above maxY may
			// still extend past it, limited only by the canvas clip.
			if (baseline - labelPaint.textSize > maxY) continue
			canvas.drawText(clipText(row.label, labelPaint, colW), x, baseline, labelPaint)
			var y = baseline + rp(6f, density, compact) + valuePaint.textSize
			canvas.drawText(clipText(row.value, valuePaint, colW), x, y, valuePaint)
			if (row.ago.isNotEmpty()) {
				y += rp(4f, density, compact) + agoPaint.textSize
				canvas.drawText(clipText(row.ago, agoPaint, colW), x, y, agoPaint)
			}
		}
		val totalRows = (card.metaRows.size + cols - 1) / cols
		// Example: 5 rows in 2 columns make 3 slot rows, so the result is top + topPad + 3 × rowH,
		// capped at maxY.
		return minOf(top + topPad + totalRows * rowH, maxY)
	}

	// 体征曲线：日期在上、折线居中、首末日期在下
	private fun drawMeasure(canvas: Canvas, paint: Paint, measure: WidgetMeasure, left: Float, top: Float, right: Float, maxY: Float, density: Float, compact: Boolean, cardSubtitle: String) {
		val dateSize = rp(25f, density, compact)
		val datePaint = textPaint(cardSubtitle, dateSize, Typeface.NORMAL)
		var topCursor = top
		// 有日期时先在顶部画日期
		if (measure.date.isNotEmpty()) {
			canvas.drawText(measure.date, left, top + rp(8f, density, compact) + datePaint.textSize, datePaint)
			topCursor += rp(8f, density, compact) + datePaint.textSize
		}

		// 曲线区域：底部留出首末日期行
		val chartHeight = maxY - topCursor - rp(28f, density, compact)
		if (chartHeight <= rp(24f, density, compact)) return
		// The rect is moved down 16 units from topCursor, so it ends 12 units above maxY.
		val chartTop = topCursor + rp(16f, density, compact)
		val rect = RectF(left, chartTop, right, chartHeight + chartTop)

		val accent = measure.accent
		// With fewer than two points, a dashed midline is drawn at alpha 77, about 30 %.
		if (measure.points.size < 2) {
			// 占位虚线
			val dash = Paint(Paint.ANTI_ALIAS_FLAG).apply {
				color = accent
				style = Paint.Style.STROKE
				strokeWidth = rp(6f, density, compact)
				strokeCap = Paint.Cap.ROUND
				alpha = 77
				pathEffect = DashPathEffect(floatArrayOf(rp(16f, density, compact), rp(18f, density, compact)), 0f)
			}
			val cy = rect.centerY()
			canvas.drawLine(rect.left, cy, rect.right, cy, dash)
		} else {
			// Catmull-Rom 平滑曲线
			val smoothPath = buildSmoothPath(measure.points, rect)
			// 半透明填充
			val fillPath = Path(smoothPath).apply {
				// Closing the curve down to the rect's bottom corners forms the filled area under
				// the line.
				lineTo(rect.right, rect.bottom)
				lineTo(rect.left, rect.bottom)
				close()
			}
			paint.color = accent
			// The fill alpha is 36 of 255, about 14 %, and is restored to full before the stroke.
			paint.alpha = 36
			canvas.drawPath(fillPath, paint)
			paint.alpha = 255

			// 粗描边
			paint.style = Paint.Style.STROKE
			paint.strokeWidth = rp(6f, density, compact)
			paint.strokeCap = Paint.Cap.ROUND
			paint.strokeJoin = Paint.Join.ROUND
			canvas.drawPath(smoothPath, paint)
			// FILL is restored because the same paint is used by later drawing.
			paint.style = Paint.Style.FILL
		}

		// 首末日期（firstDate + date）放在曲线下方
		if (measure.firstDate.isNotEmpty() || measure.date.isNotEmpty()) {
			val y = rect.bottom + rp(8f, density, compact)
			val endDatePaint = textPaint("#B0B0B0", rp(23f, density, compact), Typeface.NORMAL, true)
			// firstDate is left-aligned and date is right-aligned. A non-empty date therefore
			// appears both above the chart and at the lower right.
			canvas.drawText(measure.firstDate, left, y + endDatePaint.textSize, endDatePaint)
			val endWidth = endDatePaint.measureText(measure.date)
			canvas.drawText(measure.date, right - endWidth, y + endDatePaint.textSize, endDatePaint)
		}
	}

	private fun buildSmoothPath(points: List<Double>, rect: RectF): Path {
		// Values are mapped into rect with min at the bottom, max at the top and x evenly spaced.
		// A flat series gets range 1, so every point sits on the bottom edge. Example: [3, 5, 4]
		// in a 200 px wide rect gives x offsets 0, 100 and 200 with normalized heights 0, 1 and
		// 0.5.
		val n = points.size
		val max = points.maxOrNull() ?: 0.0
		val min = points.minOrNull() ?: 0.0
		val range = (max - min).let { if (it == .0) 1.0 else it }
		val stepX = if (n > 1) rect.width() / (n - 1) else rect.width()
		val coords = ArrayList<FloatArray>(n)
		for ((i, v) in points.withIndex()) {
			val x = rect.left + i * stepX
			val normalized = ((v - min) / range).toFloat()
			val y = rect.bottom - normalized * rect.height()
			coords.add(floatArrayOf(x, y))
		}
		val path = Path()
		path.moveTo(coords[0][0], coords[0][1])
		// Catmull-Rom 曲线：每段用 P[i-1], P[i], P[i+1], P[i+2] 计算控制点
		for (i in 0 until n - 1) {
			// Each segment's Bézier handles are P1 + (P2 − P0)/6 and P2 − (P3 − P1)/6. At either
			// end the missing neighbor is replaced by the endpoint itself. The drawMeasure caller
			// only passes two or more points.
			val p0 = coords[if (i > 0) i - 1 else i]
			val p1 = coords[i]
			val p2 = coords[i + 1]
			val p3 = if (i + 2 < n) coords[i + 2] else p2
			val cp1x = p1[0] + (p2[0] - p0[0]) / 6f
			val cp1y = p1[1] + (p2[1] - p0[1]) / 6f
			val cp2x = p2[0] - (p3[0] - p1[0]) / 6f
			val cp2y = p2[1] - (p3[1] - p1[1]) / 6f
			path.cubicTo(cp1x, cp1y, cp2x, cp2y, p2[0], p2[1])
		}
		return path
	}

	// 头像：卡片级 avatar 优先；否则用默认用户头像 / 默认贴图；都没有则画首字母
	private fun drawAvatar(context: Context, canvas: Canvas, paint: Paint, avatarUrl: String, x: Float, y: Float, size: Float, subtitle: String, density: Float, compact: Boolean) {
		// 卡片级头像优先；否则默认头像
		val avatar = if (avatarUrl.isNotEmpty()) resolveImage(context, avatarUrl) else (avatarBitmap ?: defaultSticker(context))
		if (avatar != null && !avatar.isRecycled) {
			val avatarWidth = avatar.width.toFloat()
			val avatarHeight = avatar.height.toFloat()
			// 按较长边等比缩放，在框内居中完整显示
			val scale = minOf(size / avatarWidth, size / avatarHeight)
			val drawW = avatarWidth * scale
			val drawH = avatarHeight * scale
			val left = x + (size - drawW) / 2f
			val top = y + (size - drawH) / 2f
			val dstRect = RectF(left, top, left + drawW, top + drawH)
			val bp = Paint(Paint.ANTI_ALIAS_FLAG)
			bp.isFilterBitmap = true
			canvas.drawBitmap(avatar, null, dstRect, bp)
			return
		}
		// 兜底：灰底 + 首字母
		paint.color = Color.parseColor(COLOR_CELL)
		// The fallback is a gray circle holding the subtitle's first character, or 宝 when the
		// subtitle is blank.
		canvas.drawCircle(x + size / 2f, y + size / 2f, size / 2f, paint)
		val seed = subtitle.trim()
		val initial = if (seed.isNotEmpty()) seed.substring(0, 1) else "宝"
		val fontSize = size * .45f
		val initialPaint = textPaint(COLOR_NAME, fontSize, Typeface.BOLD)
		// Centers the glyph box vertically: ascent is negative, so subtracting half of ascent plus
		// descent moves the baseline below the center.
		val textY = y + size / 2f - (initialPaint.fontMetrics.ascent + initialPaint.fontMetrics.descent) / 2f
		canvas.drawText(initial, x + size / 2f - initialPaint.measureText(initial) / 2f, textY, initialPaint)
	}
	// 默认头像贴图：res/drawable/post_1.png，无头像时兜底绘制（缓存一次）
	private fun defaultSticker(context: Context): Bitmap? {
		// The sticker is decoded once and kept. A recycled copy is decoded again.
		defaultStickerBitmap?.let {
			if (!it.isRecycled) return it
		}
		return try {
			val bmp = BitmapFactory.decodeResource(context.resources, R.drawable.post_1)
			defaultStickerBitmap = bmp
			bmp
		} catch (error: Throwable) {
			Log.e(TAG, "defaultSticker failed", error)
			null
		}
	}


	// 背景层：background 图等比铺满卡片并裁圆角
	private fun drawImageBackground(canvas: Canvas, bitmap: Bitmap, width: Float, height: Float, radius: Float) {
		// BitmapShader + matrix 等比缩放居中
		val shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
		// 取较大缩放比，铺满整个区域
		val scaleX = width / bitmap.width
		// The larger scale is used so the image covers the whole card, and the overflow is
		// centered off-canvas. Example: 1000×500 into 500×500 gives scales 0.5 and 1, so the scale
		// is 1 and dx is −250.
		val scaleY = height / bitmap.height
		val scale = maxOf(scaleX, scaleY)
		val matrix = Matrix()
		matrix.setScale(scale, scale)
		val dx = (width - bitmap.width * scale) / 2f
		val dy = (height - bitmap.height * scale) / 2f
		matrix.postTranslate(dx, dy)
		shader.setLocalMatrix(matrix)
		val paint = Paint(Paint.ANTI_ALIAS_FLAG)
		paint.isFilterBitmap = true
		paint.shader = shader
		// Drawing a round rect with the shader paint clips the image to the card corners.
		canvas.drawRoundRect(RectF(0f, 0f, width, height), radius, radius, paint)
	}

	// 图标：res/drawable 中的 drawable 直接绘制到 badge 中央
	private fun drawIcon(context: Context, canvas: Canvas, res: Int, left: Float, top: Float, box: Float, iconSize: Float) {
		try {
			// getDrawable(res, theme) needs API 21. Any failure is logged and leaves the badge
			// empty. Bounds are truncated to ints and center an iconSize square inside box.
			val drawable = context.resources.getDrawable(res, null) ?: return
			val offset = (box - iconSize) / 2f
			val iconLeft = (left + offset).toInt()
			val iconTop = (top + offset).toInt()
			val iconRight = (left + offset + iconSize).toInt()
			val iconBottom = (top + offset + iconSize).toInt()
			drawable.setBounds(iconLeft, iconTop, iconRight, iconBottom)
			drawable.draw(canvas)
		} catch (error: Throwable) {
			Log.e(TAG, "drawIcon failed", error)
		}
	}
	// Quicksand（标题/环数字）+ dingtalk（正文）；加载一次缓存。
	// Resources.getFont 需要 API 26+，低版本回退系统字体。
	private fun ensureFonts(context: Context) {
		// Called on every drawWidget pass. A font that failed to load stays null and is tried
		// again on the next pass.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
		if (quickFont == null) try { quickFont = context.resources.getFont(R.font.quicksand) } catch (_: Throwable) {}
		if (bodyFont == null) try { bodyFont = context.resources.getFont(R.font.dingtalk_jinbuti) } catch (_: Throwable) {}
	}

	/**
	 * numeric selects the numeric font, otherwise the body font. The numeric font gets weight 700
	 * for BOLD and 500 for other styles through its wght axis. The body font gets the style
	 * through Typeface.create, and with no font loaded sans-serif is used with the style. The
	 * color string is passed straight to Color.parseColor.
	 */
	private fun textPaint(color: String, textSize: Float, style: Int, numeric: Boolean = false): Paint {
		return Paint(Paint.ANTI_ALIAS_FLAG).apply {
			this.color = Color.parseColor(color)
			this.textSize = textSize
			val base = if (numeric) quickFont else bodyFont
			if (base == null) {
				typeface = Typeface.create("sans-serif", style)
			} else if (numeric && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Quicksand 为可变字体：通过 fontVariationSettings 调整字重（BOLD 700，其它 500）。
				typeface = base
				val axis = if (style == Typeface.BOLD) "'wght' 700" else "'wght' 500"
				try {
					setFontVariationSettings(axis)
				} catch (_: Throwable) {
					// 不支持可变轴时保留 base 字体
				}
			} else {
				typeface = Typeface.create(base, style)
			}
		}
	}

	private fun textCenterOffset(paint: Paint): Float {
		// Baseline offset that centers text on a y value. Example: ascent −30 and descent 8 give
		// 11, so drawing at centerY + 11 puts the middle of the glyph box on centerY.
		return -(paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2f
	}

	// ===== 数据解析 =====

	data class WidgetCard(
		val key: String,
		val label: String,
		val value: String,
		val valueSub: String,
		val unit: String,
		val accent: String,
		val add: Boolean,
		val progress: Int,
		val hourCells: List<WidgetHourCell>,
		val bars: List<Int>,
		val barLabels: List<String>,
		val metaRows: List<WidgetMetaRow>,
		val metaSingle: Boolean,
		val measure: WidgetMeasure?,
		val progressText: String,
		val sinceLast: String,
		val total: String,
		val last: String,
		val lastAgo: String,
		val avatar: String,
		val background: String,
		val blur: Boolean,
		val fontColor: String,
		val subtitleColor: String,
		val backgroundColor: String
	)

	/**
	 * color is a packed ARGB int. alpha is expected in 0..1 and is clamped when drawn.
	 */
	data class WidgetHourCell(val color: Int, val alpha: Float)

	data class WidgetMetaRow(val label: String, val value: String, val ago: String, val done: Boolean)

	/**
	 * accent is already resolved to an int from the card's accent, or from the key fallback.
	 */
	data class WidgetMeasure(
		val date: String,
		val firstDate: String,
		val hasChart: Boolean,
		val accent: Int,
		val points: List<Double>
	)

	private fun parseCards(cardsJson: String): List<WidgetCard> {
		/**
		 * Empty input or any parse error gives an empty list, and entries that are not objects are
		 * skipped. Duplicate keys are all kept.
		 */
		if (cardsJson.isEmpty()) return emptyList()
		return try {
			val array = JSONArray(cardsJson)
			val list = ArrayList<WidgetCard>()
			for (i in 0 until array.length()) {
				val obj = array.optJSONObject(i) ?: continue
				list.add(parseCard(obj))
			}
			list
		} catch (error: Throwable) {
			Log.e(TAG, "parseCards failed", error)
			emptyList()
		}
	}

	private fun parseCard(obj: JSONObject): WidgetCard {
		// Every field is read with opt* and a default, so missing keys never throw. Nested shapes
		// read are hourGrid.cells [{color, alpha}], bars [], barLabels [], meta {single, rows
		// [{label, value, ago, done}]} and measure {date, firstDate, hasChart, points []}.
		val key = obj.optString("key", "")
		val cells = obj.optJSONObject("hourGrid")
		val hourCells = ArrayList<WidgetHourCell>()
		if (cells != null) {
			val arr = cells.optJSONArray("cells") ?: JSONArray()
			for (i in 0 until arr.length()) {
				val cell = arr.optJSONObject(i) ?: continue
				// A missing or unparseable cell color becomes COLOR_CELL.
				val color = parseColor(cell.optString("color", COLOR_CELL), COLOR_CELL)
				val alpha = cell.optDouble("alpha", 1.0).toFloat()
				hourCells.add(WidgetHourCell(color, alpha))
			}
		}
		val bars = ArrayList<Int>()
		val barsArr = obj.optJSONArray("bars")
		if (barsArr != null) {
			for (i in 0 until barsArr.length()) {
				// Non-numeric bar entries become 0, which drawCard leaves unfilled.
				bars.add(barsArr.optInt(i, 0))
			}
		}
		val barLabels = ArrayList<String>()
		val barLabelsArr = obj.optJSONArray("barLabels")
		if (barLabelsArr != null) {
			for (i in 0 until barLabelsArr.length()) {
				barLabels.add(barLabelsArr.optString(i, ""))
			}
		}
		val metaObject = obj.optJSONObject("meta")
		val metaRows = ArrayList<WidgetMetaRow>()
		val metaSingle = metaObject?.optBoolean("single", false) ?: false
		if (metaObject != null) {
			val arr = metaObject.optJSONArray("rows") ?: JSONArray()
			for (i in 0 until arr.length()) {
				val row = arr.optJSONObject(i) ?: continue
				metaRows.add(
					WidgetMetaRow(
						row.optString("label", ""),
						row.optString("value", ""),
						row.optString("ago", ""),
						row.optBoolean("done", false)
					)
				)
			}
		}
		val measureObject = obj.optJSONObject("measure")
		val measure = if (measureObject != null) {
			val points = ArrayList<Double>()
			val pointsArr = measureObject.optJSONArray("points")
			if (pointsArr != null) {
				for (i in 0 until pointsArr.length()) {
					// Non-numeric points become 0.0 and still take part in the min/max scaling.
					points.add(pointsArr.optDouble(i, 0.0))
				}
			}
			WidgetMeasure(
				measureObject.optString("date", ""),
				measureObject.optString("firstDate", ""),
				measureObject.optBoolean("hasChart", false),
				parseColor(obj.optString("accent", ""), fallbackAccent(key)),
				points
			)
		} else null
		// detail 是字符串化 JSON，顶层缺失的样式字段从中补齐
		var avatar = obj.optString("avatar", "")
		var background = obj.optString("background", "")
		var blur = obj.optBoolean("blur", false)
		var fontColor = obj.optString("fontColor", "")
		var subtitleColor = obj.optString("subtitleColor", "")
		var backgroundColor = obj.optString("backgroundColor", "")
		// detail is parsed only when a style field is missing, and fills only the empty fields.
		// blur ends up true if either source sets it. A malformed detail string is ignored.
		if (avatar.isEmpty() || background.isEmpty() || fontColor.isEmpty() || subtitleColor.isEmpty() || backgroundColor.isEmpty()) {
			val detailStr = obj.optString("detail", "")
			if (detailStr.isNotEmpty()) {
				try {
					val detailObj = JSONObject(detailStr)
					if (avatar.isEmpty()) avatar = detailObj.optString("avatar", "")
					if (background.isEmpty()) background = detailObj.optString("background", "")
					if (!blur) blur = detailObj.optBoolean("blur", false)
					if (fontColor.isEmpty()) fontColor = detailObj.optString("fontColor", "")
					if (subtitleColor.isEmpty()) subtitleColor = detailObj.optString("subtitleColor", "")
					if (backgroundColor.isEmpty()) backgroundColor = detailObj.optString("backgroundColor", "")
				} catch (_: Throwable) {}
			}
		}
		return WidgetCard(
			key = key,
			label = obj.optString("label", ""),
			value = obj.optString("value", ""),
			valueSub = obj.optString("valueSub", ""),
			unit = obj.optString("unit", ""),
			accent = obj.optString("accent", ""),
			add = obj.optBoolean("add", true),
			progress = if (obj.has("progress")) obj.optInt("progress", 0) else -1,
			hourCells = hourCells,
			bars = bars,
			barLabels = barLabels,
			metaRows = metaRows,
			metaSingle = metaSingle,
			measure = measure,
			progressText = obj.optString("progressText", ""),
			sinceLast = obj.optString("sinceLast", ""),
			total = obj.optString("total", ""),
			last = obj.optString("last", ""),
			lastAgo = obj.optString("lastAgo", ""),
			avatar = avatar,
			background = background,
			blur = blur,
			fontColor = fontColor,
			subtitleColor = subtitleColor,
			backgroundColor = backgroundColor
		)
	}

	// 未配置 accent 时按卡片 key 取主色
	private fun fallbackAccent(key: String): String {
		// Unknown keys, including "feeding_ring", get COLOR_ADD.
		return when (key) {
			"feeding" -> "#F4A63B"
			"sleep" -> "#7F9DF2"
			"diaper" -> "#7CC4A0"
			"stool" -> "#C39A5F"
			"water" -> "#5CB8D6"
			"solid" -> "#D98A4F"
			"supplement" -> "#B58FE0"
			"weight" -> "#E08A5F"
			"height" -> "#9BB768"
			else -> COLOR_ADD
		}
	}

	private fun fallbackCard(key: String, locale: String): WidgetCard {
		// Locales starting with "en" get English labels and all others get Chinese. Unknown keys
		// show the key itself. The value "--" and progress -1 leave just the icon, label, avatar
		// and placeholder value.
		val isEn = locale.startsWith("en")
		val label = when (key) {
			"feeding" -> if (isEn) "Feeding" else "喂养"
			"sleep" -> if (isEn) "Sleep" else "睡眠"
			"diaper" -> if (isEn) "Diapers" else "纸尿裤"
			"stool" -> if (isEn) "Stool" else "大便"
			"water" -> if (isEn) "Water" else "喝水"
			"solid" -> if (isEn) "Solids" else "辅食"
			"supplement" -> if (isEn) "Supplements" else "补剂"
			"weight" -> if (isEn) "Weight" else "体重"
			"height" -> if (isEn) "Height" else "身高"
			else -> key
		}
		return WidgetCard(
			key = key,
			label = label,
			value = "--",
			valueSub = "",
			unit = "",
			accent = fallbackAccent(key),
			add = true,
			progress = -1,
			hourCells = emptyList(),
			bars = emptyList(),
			barLabels = emptyList(),
			metaRows = emptyList(),
			metaSingle = false,
			measure = null,
			progressText = "",
			sinceLast = "",
			total = "",
			last = "",
			lastAgo = "",
			avatar = "",
			background = "",
			blur = false,
			fontColor = "",
			subtitleColor = "",
			backgroundColor = ""
		)
	}

	private fun iconRes(key: String): Int {
		// Unknown keys reuse the feeding icon.
		return when (key) {
			"feeding" -> R.drawable.ic_rw_feeding
			"sleep" -> R.drawable.ic_rw_sleep
			"diaper" -> R.drawable.ic_rw_diaper
			"stool" -> R.drawable.ic_rw_stool
			"water" -> R.drawable.ic_rw_water
			"solid" -> R.drawable.ic_rw_solid
			"supplement" -> R.drawable.ic_rw_supplement
			"weight" -> R.drawable.ic_rw_weight
			"height" -> R.drawable.ic_rw_height
			else -> R.drawable.ic_rw_feeding
		}
	}

	// ===== 工具 =====

	// 模糊近似：先缩小再放大
	private fun blurBitmap(source: Bitmap): Bitmap {
		// Example: a 1080×720 source shrinks to 108×72 and is scaled back up with filtering, which
		// smears detail over blocks of about 10 px. On any failure the source is returned
		// unchanged. The small intermediate copy is recycled only when it is neither the source
		// nor the result.
		return try {
			val quality = 10
			val downW = (source.width / quality).coerceAtLeast(1)
			val downH = (source.height / quality).coerceAtLeast(1)
			val small = Bitmap.createScaledBitmap(source, downW, downH, true)
			val blurred = Bitmap.createScaledBitmap(small, source.width, source.height, true)
			if (small != source && small != blurred && !small.isRecycled) small.recycle()
			blurred
		} catch (_: Throwable) {
			source
		}
	}

	// 主题色优先，未配置（空串）回退到原默认
	private fun cardTextColor(card: WidgetCard): String = card.fontColor.ifEmpty { COLOR_TEXT }
	private fun cardSubtitleColor(card: WidgetCard, fallback: String): String = card.subtitleColor.ifEmpty { fallback }

	/**
	 * Tries value, then fallback, then black. An empty value goes straight to the fallback.
	 */
	private fun parseColor(value: String, fallback: String): Int {
		return try {
			if (value.isNotEmpty()) Color.parseColor(value) else Color.parseColor(fallback)
		} catch (_: Throwable) {
			try {
				Color.parseColor(fallback)
			} catch (_: Throwable) {
				Color.BLACK
			}
		}
	}

	private fun lighten(hex: String, amount: Float): Int {
		// Keeps ratio of each base channel and mixes the rest with white. Example: channel 244 at
		// 0.20 gives 244 × 0.2 + 255 × 0.8 = 252.8, truncated to 252.
		val base = parseColor(hex, COLOR_ADD)
		val ratio = amount.coerceIn(0f, 1f)
		val r = (Color.red(base) * ratio + 255 * (1 - ratio)).toInt().coerceIn(0, 255)
		val g = (Color.green(base) * ratio + 255 * (1 - ratio)).toInt().coerceIn(0, 255)
		val b = (Color.blue(base) * ratio + 255 * (1 - ratio)).toInt().coerceIn(0, 255)
		return Color.rgb(r, g, b)
	}

	private fun clipText(text: String, paint: Paint, maxWidth: Float): String {
		// Returns text unchanged when it fits, is empty, or when maxWidth ≤ 0. Otherwise it drops
		// one character at a time from the end until the text plus "…" fits, which can leave only
		// "…". Each dropped character costs one measure.
		if (maxWidth <= 0 || text.isEmpty()) return text
		if (paint.measureText(text) <= maxWidth) return text
		var count = text.length
		while (count > 0) {
			val clipped = text.substring(0, count)
			if (paint.measureText(clipped + "…") <= maxWidth) break
			count--
		}
		return text.substring(0, count) + "…"
	}

	// 设计尺寸转像素：value × 0.5 × density
	// compact=true 时再缩小 12.5%（× 0.875）
	private fun rp(value: Float, density: Float, compact: Boolean): Float {
		// Example: rp(32f, 3f, false) is 48 px, and with compact it is 42 px.
		return value * 0.5f * density * (if (compact) 0.875f else 1.0f)
	}
}
