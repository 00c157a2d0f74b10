/*
 * Draws the latest remote frame scaled to fit the view and turns touch gestures into mouse events
 * for MouseListener, with coordinates normalized to 0..1 over the drawn image. onDraw rebuilds
 * destRect on every draw from the fit scale, zoom and clamped pan. screenToNorm and the cursor
 * drawing both read that rectangle, so touches map onto the last drawn layout. onTouchEvent sends
 * two-finger input to pan or wheel handling and feeds every event to the scale detector for zoom.
 * Single-finger input goes to the gesture detector for taps and to its own move handling. In
 * trackpad mode a virtual cursor moves by relative drags; otherwise the touched point itself is
 * the target.
 */
package com.dorroto.app

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import kotlin.math.abs

/** 원격 화면 프레임을 렌더링 + 멀티터치 입력을 원격 마우스 이벤트로 변환 + 확대/축소 */
class RemoteDesktopView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val cursorFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(245, 197, 66); style = Paint.Style.FILL }
    private val cursorStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; style = Paint.Style.STROKE; strokeWidth = 3f }
    private val destRect = RectF()
    /**
     * Volatile because updateFrame swaps the bitmap and uses postInvalidate, so it can run off the
     * UI thread while onDraw reads this field.
     */
    @Volatile private var currentBitmap: Bitmap? = null

    /** true=트랙패드(마우스)식 입력, false=직접 터치식 */
    var trackpadMode: Boolean = true
    /** 직접 터치 입력 허용 여부 — 트랙패드 모드가 아닐 때만 적용 */
    var touchInputEnabled: Boolean = true

    /**
     * Every writer keeps zoom within 1.0–4.0; pan is an offset in view pixels that onDraw clamps.
     */
    private var zoom = 1.0f
    private var panX = 0f
    private var panY = 0f
    /**
     * Cursor position as a fraction of the remote image, starting at the centre.
     */
    private var cursorNormX = 0.5
    private var cursorNormY = 0.5
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    private var lastTwoFingerX = 0f
    private var lastTwoFingerY = 0f
    /**
     * Kept apart from lastTwoFingerY and reset only when a wheel step fires, so small finger moves
     * add up until they pass the 14-pixel threshold.
     */
    private var lastScrollY = 0f
    private var isTwoFingerGesture = false

    var mouseListener: MouseListener? = null

    interface MouseListener {
        /**
         * delta is only non-zero for "wheel", where each step is ±120.
         */
        fun onMouseEvent(action: String, normX: Double, normY: Double, delta: Int = 0)
    }

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // For example, zoom 1.0 with scaleFactor 1.1 becomes 1.1, and pinching in below 1.0 is
            // held at 1.0.
            zoom = (zoom * detector.scaleFactor).coerceIn(1.0f, 4.0f)
            // Snapping near-1 zoom to exactly 1 also zeroes the pan, so the image recentres once
            // the pinch ends.
            if (zoom <= 1.02f) { zoom = 1.0f; panX = 0f; panY = 0f }
            invalidate()
            return true
        }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // In trackpad mode taps always fire, even when touchInputEnabled is false.
            if (!touchInputEnabled && !trackpadMode) return true
            // In direct mode screenToNorm also moves the virtual cursor to the tapped point.
            val (x, y) = if (trackpadMode) cursorNormX to cursorNormY else screenToNorm(e.x, e.y)
            mouseListener?.onMouseEvent("click", x, y)
            return true
        }
        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (!touchInputEnabled && !trackpadMode) return true
            val (x, y) = if (trackpadMode) cursorNormX to cursorNormY else screenToNorm(e.x, e.y)
            mouseListener?.onMouseEvent("dblclick", x, y)
            return true
        }
        override fun onLongPress(e: MotionEvent) {
            if (!touchInputEnabled && !trackpadMode) return
            val (x, y) = if (trackpadMode) cursorNormX to cursorNormY else screenToNorm(e.x, e.y)
            mouseListener?.onMouseEvent("rclick", x, y)
        }
    })

    /** 현재 커서 위치에서 클릭 */
    fun triggerLeftClick() { mouseListener?.onMouseEvent("click", cursorNormX, cursorNormY) }
    fun triggerRightClick() { mouseListener?.onMouseEvent("rclick", cursorNormX, cursorNormY) }

    fun updateFrame(bitmap: Bitmap) {
        // 이전 비트맵은 명시적으로 recycle하지 않고 GC에 맡긴다.
        currentBitmap = bitmap
        postInvalidate()
    }

    fun resetZoom() { zoom = 1.0f; panX = 0f; panY = 0f; invalidate() }
    fun zoomIn() { zoom = (zoom + 0.5f).coerceIn(1.0f, 4.0f); invalidate() }
    fun zoomOut() { zoom = (zoom - 0.5f).coerceIn(1.0f, 4.0f); if (zoom <= 1.02f) { zoom = 1.0f; panX = 0f; panY = 0f }; invalidate() }
    /**
     * For example, zoom 1.5 reports 150.
     */
    fun getZoomPercent(): Int = (zoom * 100).toInt()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(Color.rgb(12, 16, 23))
        val bmp = currentBitmap ?: return
        // 이미 recycle된 비트맵은 그리지 않음
        if (bmp.isRecycled) return

        val vw = width.toFloat(); val vh = height.toFloat()
        val bw = bmp.width.toFloat(); val bh = bmp.height.toFloat()
        if (vw <= 0 || vh <= 0 || bw <= 0 || bh <= 0) return

        // Example: a 1080×1920 view and a 1920×1080 frame give fitScale = min(0.5625, 1.78) =
        // 0.5625, so the frame is drawn 1080×607.5 and centred vertically.
        val fitScale = minOf(vw / bw, vh / bh)
        val finalScale = fitScale * zoom
        val displayW = bw * finalScale; val displayH = bh * finalScale

        // Pan may move the image by at most half its overflow, so an image edge never comes inside
        // the view edge. At zoom 1 the image fits, so both limits are 0.
        val maxPanX = maxOf(0f, (displayW - vw) / 2f)
        val maxPanY = maxOf(0f, (displayH - vh) / 2f)
        // Clamping writes back into the pan fields, so a pan that is too large from onTouchEvent
        // is corrected at the next draw.
        panX = panX.coerceIn(-maxPanX, maxPanX)
        panY = panY.coerceIn(-maxPanY, maxPanY)

        val left = (vw - displayW) / 2f + panX
        val top = (vh - displayH) / 2f + panY
        destRect.set(left, top, left + displayW, top + displayH)

        canvas.drawBitmap(bmp, null, destRect, paint)

        // 트랙패드 모드일 때만 가상 커서 그리기
        if (trackpadMode && destRect.width() > 0 && destRect.height() > 0) {
            // The cursor circle is placed at the normalized position over the area where the image
            // is actually drawn, so it follows zoom and pan.
            val cx = destRect.left + cursorNormX.toFloat() * destRect.width()
            val cy = destRect.top + cursorNormY.toFloat() * destRect.height()
            canvas.drawCircle(cx, cy, 9f, cursorFillPaint)
            canvas.drawCircle(cx, cy, 9f, cursorStrokePaint)
        }
    }

    private fun screenToNorm(sx: Float, sy: Float): Pair<Double, Double> {
        // Before the first frame is drawn destRect is empty, so touches map to the centre.
        if (destRect.width() <= 0 || destRect.height() <= 0) return 0.5 to 0.5
        val x = ((sx - destRect.left) / destRect.width()).toDouble().coerceIn(0.0, 1.0)
        val y = ((sy - destRect.top) / destRect.height()).toDouble().coerceIn(0.0, 1.0)
        cursorNormX = x; cursorNormY = y  // 커서 위치도 항상 마지막 터치로 동기화
        return x to y
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The scale detector gets every event first, so a pinch is tracked even though the
        // two-finger branch below returns early.
        scaleDetector.onTouchEvent(event)

        // Only the first two pointers form the midpoint; any further fingers are ignored.
        if (event.pointerCount >= 2) {
            val mx = (event.getX(0) + event.getX(1)) / 2f
            val my = (event.getY(0) + event.getY(1)) / 2f
            when (event.actionMasked) {
                MotionEvent.ACTION_POINTER_DOWN -> {
                    isTwoFingerGesture = true; lastTwoFingerX = mx; lastTwoFingerY = my; lastScrollY = my
                    // The second finger cancels the first finger's pending tap and long press.
                    gestureDetector.onTouchEvent(event)
                }
                MotionEvent.ACTION_MOVE -> {
                    if (isTwoFingerGesture) {
                        val dx = mx - lastTwoFingerX; val dy = my - lastTwoFingerY
                        lastTwoFingerX = mx; lastTwoFingerY = my
                        // When zoomed in, two-finger drags pan the image. At 1× they scroll
                        // instead: a 20-pixel downward move gives scrollDelta 20 > 14 and sends
                        // wheel -120.
                        if (zoom > 1.02f) {
                            panX += dx; panY += dy; invalidate()
                        } else if (!scaleDetector.isInProgress) {
                            val scrollDelta = my - lastScrollY
                            if (abs(scrollDelta) > 14f) {
                                val wheel = if (scrollDelta > 0) -120 else 120
                                mouseListener?.onMouseEvent("wheel", cursorNormX, cursorNormY, wheel)
                                lastScrollY = my
                            }
                        }
                    }
                }
                // When one of two fingers lifts, the event still counts two pointers, so the
                // gesture ends here.
                MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    isTwoFingerGesture = false
                }
            }
            return true
        }

        // Swallows single-pointer events while a pinch is still active, so the remaining finger
        // neither clicks nor moves the cursor. The flag is cleared on the final UP or CANCEL.
        if (isTwoFingerGesture || scaleDetector.isInProgress) {
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                isTwoFingerGesture = false
            }
            return true
        }

        // Besides single-finger sequences, the gesture detector only sees a second finger's
        // ACTION_POINTER_DOWN, which cancels its taps, so a pinch cannot produce a click.
        gestureDetector.onTouchEvent(event)

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { lastTouchX = event.x; lastTouchY = event.y }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - lastTouchX; val dy = event.y - lastTouchY
                lastTouchX = event.x; lastTouchY = event.y

                if (trackpadMode) {
                    // 감도: 화면 전체 너비를 원격 전체 너비의 약 1.5배로 매핑
                    val sensitivity = 1.5 / maxOf(width, 1)
                    cursorNormX = (cursorNormX + dx * sensitivity).coerceIn(0.0, 1.0)
                    cursorNormY = (cursorNormY + dy * sensitivity).coerceIn(0.0, 1.0)
                    mouseListener?.onMouseEvent("move", cursorNormX, cursorNormY)
                    invalidate()  // 가상 커서 위치 갱신
                } else if (touchInputEnabled) {
                    // In direct mode the finger's absolute position is sent, clamped to the image
                    // bounds.
                    val (x, y) = screenToNorm(event.x, event.y)
                    mouseListener?.onMouseEvent("move", x, y)
                }
            }
        }
        // Every event is consumed, so parent views never receive these touches.
        return true
    }
}
