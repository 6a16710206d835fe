/*
 * Animates a transparent, non-interactive overlay of two black blob creatures: outlined bodies
 * with swaying hair, striped and speckled oval windows, a tendril each, an occasional eye, and
 * arms that reach toward points callers request. Each frame, onDraw advances every clump's shape
 * toward randomly re-chosen targets with exponential easing, draws all clumps, then the eye and
 * the arms, and re-posts itself. Gestures live in a keyed map: prepareGesture and
 * beginFaderGesture add them, updateFaderTarget and endFaderGesture move their timing, and
 * drawGesture removes expired ones. When a gesture carries an occluder rectangle, its arm is split
 * at the rectangle's edge; this view draws the first part, and drawGestureOverlay draws the rest
 * with fingers onto whatever canvas it is given. One Paint and one Path are shared by every
 * helper, so each helper sets style, width, color and alpha before it draws.
 */
package com.nordabex.juhbox

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import java.security.SecureRandom
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

class JuhCreatureView(context: Context) : View(context) {
    /**
     * Every random helper at the bottom of the class draws from this generator, so all shapes,
     * timings and noise come from it.
     */
    private val rng = SecureRandom()
    /**
     * This paint is shared by every draw helper. Each helper must set the attributes it relies on,
     * and a helper that lowers alpha puts it back to 255.
     */
    private val ink = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    /**
     * Converts dp to pixels for stroke widths and finger sizes, so lines keep their physical size
     * across screens.
     */
    private val density = resources.displayMetrics.density

    /**
     * Stays empty until the first non-zero size arrives, and onDraw draws nothing while it is
     * empty. Index 0 and index 1 get different stretch ranges and frond placement.
     */
    private val clumps = mutableListOf<Clump>()
    /**
     * Semantic gestures use generated "semantic:N" keys, while fader gestures use caller keys.
     * Putting a gesture under an existing key replaces the old one.
     */
    private val gestures = mutableMapOf<String, Gesture>()

    /**
     * Used to measure the time between frames. It is reset on attach so the first frame after
     * attaching does not count the detached time.
     */
    private var lastFrameMs = nowMs()
    /**
     * The first eye can appear 16 to 38 s after construction; later ones are scheduled by
     * maybeSpawnEye.
     */
    private var nextEyeAt = nowMs() + randomLong(16_000L, 38_000L)
    /**
     * Each eye field below is written only by maybeSpawnEye and read by drawEye. eyeUntil starts
     * at 0 so no eye is shown before the first spawn.
     */
    private var eyeUntil = 0L
    private var eyeStartedAt = 0L
    private var eyeHost = 0
    private var eyeAngle = 0f
    private var eyeSize = 0.032f
    private var eyePhase = 0f

    init {
        // Makes sure onDraw is called for this view even though it only paints custom content.
        setWillNotDraw(false)
        setBackgroundColor(Color.TRANSPARENT)
        // The view takes no clicks or focus, so taps go to whatever the creatures are drawn over.
        isClickable = false
        isFocusable = false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        lastFrameMs = nowMs()
        // Starts the frame loop. After this, each onDraw schedules the next frame.
        postInvalidateOnAnimation()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w <= 0 || h <= 0) return
        // Clumps are built only once. Their positions are fractions of the view size, so later
        // size changes just rescale them instead of rebuilding.
        if (clumps.isEmpty()) {
            // The x and y arguments are fractions of width and height. The radius is a fraction of
            // width, because pointAt scales both axes by width.
            clumps += makeClump(0.29f, 0.38f, 0.132f, 0)
            clumps += makeClump(0.49f, 0.62f, 0.152f, 1)
        }
        postInvalidateOnAnimation()
    }

    /**
     * Only FADER is checked anywhere: updateFaderTarget and endFaderGesture ignore other kinds.
     * All kinds animate the same way.
     */
    enum class GestureKind { FADER, CREATE, DELETE, TRIGGER, ARP, MUTE, VOLUME, PAN }

    private var semanticGestureSerial = 0L

    /**
     * A gesture's timeline runs startAt → contactAt (the arm extends) → releaseAt (the arm holds
     * on the target) → releaseAt + 220 ms (the arm retracts), after which drawGesture removes it.
     */
    private data class Gesture(
        val kind: GestureKind,
        var targetX: Float,
        var targetY: Float,
        val startAt: Long,
        var contactAt: Long,
        var releaseAt: Long,
        val hostIndex: Int,
        var occluder: RectF? = null,
    )

    /**
     * Schedules a one-shot arm reaching for (x, y). actionAtMs must be in SystemClock.uptimeMillis
     * time, like nowMs. Contact is at actionAtMs but at least 260 ms from now, and release is 900
     * ms after the later of now and actionAtMs. With now=1000 and actionAtMs=1500, contact is 1500
     * and release 2400. With actionAtMs=900, contact is 1260 and release 1900.
     */
    fun prepareGesture(
        kind: GestureKind,
        x: Float,
        y: Float,
        actionAtMs: Long,
        occluder: RectF? = null,
    ) {
        val now = nowMs()
        /**
         * The serial is pre-incremented, so the first key is "semantic:1" and keys never repeat
         * within this view.
         */
        val key = "semantic:${++semanticGestureSerial}"
        gestures[key] = Gesture(
            kind = kind,
            targetX = x,
            targetY = y,
            startAt = now,
            contactAt = max(now + 260L, actionAtMs),
            releaseAt = max(now + 900L, actionAtMs + 900L),
            hostIndex = chooseHostIndex(),
            occluder = occluder?.let { RectF(it) },
        )
        invalidate()
    }

    /**
     * Starts, or replaces under the same key, a fader arm with a fixed timeline: contact 260 ms
     * and release 1100 ms after now.
     */
    fun beginFaderGesture(key: String, x: Float, y: Float, occluder: RectF? = null) {
        val now = nowMs()
        gestures[key] = Gesture(
            kind = GestureKind.FADER,
            targetX = x,
            targetY = y,
            startAt = now,
            contactAt = now + 260L,
            releaseAt = now + 1100L,
            hostIndex = chooseHostIndex(),
            occluder = occluder?.let { RectF(it) },
        )
        invalidate()
    }

    /**
     * Moves the target of a live fader arm. Unknown keys and non-fader gestures are ignored. The
     * release time only grows: with releaseAt 5000, now 4800 and keepAliveMs 520, it becomes 5320.
     * Passing a null occluder removes routing, so the arm goes straight to the target.
     */
    fun updateFaderTarget(key: String, x: Float, y: Float, occluder: RectF? = null, keepAliveMs: Long = 520L) {
        val g = gestures[key] ?: return
        if (g.kind != GestureKind.FADER) return
        g.targetX = x
        g.targetY = y
        g.occluder = occluder?.let { RectF(it) }
        g.releaseAt = max(g.releaseAt, nowMs() + keepAliveMs)
    }

    /**
     * Brings release to at most 280 ms from now; an earlier release stays as it is. The arm then
     * retracts over the following 220 ms.
     */
    fun endFaderGesture(key: String) {
        val g = gestures[key] ?: return
        if (g.kind != GestureKind.FADER) return
        g.releaseAt = min(g.releaseAt, nowMs() + 280L)
    }

    /**
     * Expired gestures are only removed during onDraw, so this stays true until a frame has been
     * drawn after expiry.
     */
    fun hasActiveGesture(): Boolean = gestures.isNotEmpty()

    /**
     * Spreads arms across clumps. It counts live gestures per clump and picks at random among the
     * least used. Counts [2, 1] give index 1; counts [1, 1] give either index.
     */
    private fun chooseHostIndex(): Int {
        if (clumps.size < 2) return 0
        val counts = IntArray(clumps.size)
        // Host indices outside the current clump list are not counted.
        gestures.values.forEach { g -> if (g.hostIndex in counts.indices) counts[g.hostIndex]++ }
        val min = counts.minOrNull() ?: 0
        val candidates = counts.indices.filter { counts[it] == min }
        return if (candidates.isEmpty()) 0 else candidates[randomInt(0, candidates.lastIndex)]
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Returning here also skips the re-post at the end, so frames stop until something
        // invalidates the view again, for example onSizeChanged.
        if (width <= 0 || height <= 0 || clumps.isEmpty()) return

        val now = nowMs()
        // The frame gap is clamped to 0–64 ms, so a long stall eases shapes by at most one 64 ms
        // step. For example, a 500 ms gap gives dt = 0.064 s.
        val dt = ((now - lastFrameMs).coerceIn(0L, 64L)) / 1000f
        lastFrameMs = now
        // Seconds of uptime. Every oscillation in the drawing is a sine of this value, so motion
        // stays continuous across frames.
        val t = now / 1000f

        // Shapes are updated before any drawing, so all parts of a frame use the same geometry.
        clumps.forEach { it.update(dt, now) }
        maybeSpawnEye(now)

        // Each clump's body, hair, windows and frond are drawn before the next clump, so a later
        // clump's body covers an earlier clump's details where they overlap. The eye and arms are
        // drawn last, on top of everything.
        clumps.forEachIndexed { index, c ->
            drawClump(canvas, c, t, index)
            c.hairs.forEach { patch -> drawHairPatch(canvas, c, patch, t) }
            c.rifts.forEach { rift -> drawRift(canvas, c, rift, t) }
            drawFrond(canvas, c, t, index)
        }

        drawEye(canvas, t, now)
        drawGesture(canvas, t, now)
        postInvalidateOnAnimation()
    }

    /**
     * Fills the full outline in near-black and strokes it, then strokes a faint white contour at
     * 74% scale. Alpha 38 of 255 is about 15% opacity.
     */
    private fun drawClump(canvas: Canvas, c: Clump, t: Float, index: Int) {
        buildClumpPath(c, t, 1f)
        ink.style = Paint.Style.FILL
        ink.color = Color.rgb(8, 8, 8)
        ink.alpha = 255
        canvas.drawPath(path, ink)

        ink.style = Paint.Style.STROKE
        // The outline is at least 2.2 dp wide, or 0.46% of the shorter side if that is larger.
        ink.strokeWidth = max(density * 2.2f, min(width, height) * 0.0046f)
        ink.color = Color.rgb(8, 8, 8)
        canvas.drawPath(path, ink)

        buildClumpPath(c, t, 0.74f)
        ink.style = Paint.Style.STROKE
        ink.strokeWidth = max(0.8f, density * 0.8f)
        ink.color = Color.WHITE
        ink.alpha = 38
        canvas.drawPath(path, ink)
        ink.alpha = 255
    }

    /**
     * Samples 151 angles from 0 through TAU inclusive. The last point repeats the first, so
     * close() adds no visible seam.
     */
    private fun buildClumpPath(c: Clump, t: Float, scale: Float) {
        path.reset()
        val steps = 150
        for (i in 0..steps) {
            val a = i / steps.toFloat() * TAU
            val p = c.pointAt(a, t, scale)
            if (i == 0) path.moveTo(p.first, p.second) else path.lineTo(p.first, p.second)
        }
        path.close()
    }

    /**
     * Draws each strand as a cubic curve from a point just inside the rim, heading outward along
     * the strand's polar angle plus its own bend and a time-based sway. Strand length is a
     * fraction of the view width.
     */
    private fun drawHairPatch(canvas: Canvas, host: Clump, patch: HairPatch, t: Float) {
        ink.style = Paint.Style.STROKE
        ink.strokeWidth = max(0.7f, density * 0.8f)
        ink.strokeCap = Paint.Cap.ROUND
        ink.color = Color.rgb(8, 8, 8)

        patch.strands.forEach { s ->
            val a = patch.angle + s.u
            // The patch angle eases toward its target in Clump.update, so the whole tuft slides
            // around the rim while each strand keeps its offset u.
            val attach = host.pointAt(a, t, 0.99f)
            val length = width * s.len
            // Two sines of different speeds combine to at most about ±0.33 rad of sway.
            val sway = sin(s.phase + t * s.speed) * 0.24f + sin(s.phase * 1.7f + t * s.speed * 0.53f) * 0.09f
            val ang = host.rotation + a + s.bend + sway
            val end = attach.first + cos(ang) * length to attach.second + sin(ang) * length
            // The control points are pushed sideways by amounts that scale with sway and have
            // opposite signs, so a swaying strand bends into an S-shape. With no sway it is
            // straight.
            val c1 = attach.first + cos(ang) * length * 0.35f - sin(ang) * length * 0.08f * sway to
                attach.second + sin(ang) * length * 0.35f + cos(ang) * length * 0.08f * sway
            val c2 = attach.first + cos(ang) * length * 0.72f + sin(ang) * length * 0.11f * sway to
                attach.second + sin(ang) * length * 0.72f - cos(ang) * length * 0.11f * sway
            path.reset()
            path.moveTo(attach.first, attach.second)
            path.cubicTo(c1.first, c1.second, c2.first, c2.second, end.first, end.second)
            canvas.drawPath(path, ink)

            // About 9% of strands get a short extra line from the second control point, which
            // looks like a split tip.
            if (s.fork) {
                val f = length * 0.1f
                canvas.drawLine(c2.first, c2.second, end.first + sin(ang) * f, end.second - cos(ang) * length * 0.06f, ink)
            }
        }
    }

    /**
     * Draws an oval window at 72% of the clump radius. Inside the oval it fills white, adds
     * scrolling stripes and random specks, then strokes the oval outline after the clip is
     * removed.
     */
    private fun drawRift(canvas: Canvas, host: Clump, rift: Rift, t: Float) {
        val p = host.pointAt(rift.angle, t, 0.72f)
        val rx = rift.rx * min(width, height)
        val ry = rift.ry * min(width, height)
        // Windows smaller than about a pixel are skipped.
        if (rx < 1f || ry < 0.7f) return

        canvas.save()
        // The window turns at a quarter of the clump's rotation. Canvas.rotate takes degrees,
        // hence the radians-to-degrees conversion.
        val rot = host.rotation * 0.25f
        canvas.rotate(rot * 180f / PI.toFloat(), p.first, p.second)
        val oval = RectF(p.first - rx, p.second - ry, p.first + rx, p.second + ry)
        path.reset()
        path.addOval(oval, Path.Direction.CW)
        canvas.clipPath(path)

        ink.style = Paint.Style.FILL
        ink.alpha = 255
        ink.color = Color.WHITE
        // The fill rectangle reaches 4 px past the oval, so after clipping the whole oval is
        // white.
        canvas.drawRect(p.first - rx - 4f, p.second - ry - 4f, p.first + rx + 4f, p.second + ry + 4f, ink)

        val slat = max(2f, density * 2f)
        // The start offset grows with time modulo four stripe spacings, so the stripes scroll and
        // wrap without a jump. Starting two spacings above the oval leaves no gap at its top. With
        // density 2, lines are 4 px apart and 2 px thick.
        var yy = p.second - ry - slat * 2f + ((t * 26f + rift.phase * 19f) % (slat * 4f))
        var i = 0
        while (yy < p.second + ry + slat * 2f) {
            ink.color = if (i and 1 == 0) Color.BLACK else Color.WHITE
            canvas.drawRect(p.first - rx - 3f, yy, p.first + rx + 3f, yy + max(1f, density), ink)
            yy += slat
            i++
        }

        // 52 specks are re-placed on every frame, which makes a flickering noise. About 18% are
        // 1.5 dp squares and the rest are 1 px.
        repeat(52) {
            ink.color = if (chance(0.52f)) Color.BLACK else Color.WHITE
            val px = randomFloat(p.first - rx, p.first + rx)
            val py = randomFloat(p.second - ry, p.second + ry)
            val sz = if (chance(0.82f)) 1f else max(1f, density * 1.5f)
            canvas.drawRect(px, py, px + sz, py + sz, ink)
        }
        // The clip is removed before the outline is stroked, so the clip does not cut the stroke
        // in half.
        canvas.restore()

        canvas.save()
        canvas.rotate(rot * 180f / PI.toFloat(), p.first, p.second)
        ink.style = Paint.Style.STROKE
        ink.strokeWidth = max(density * 1.5f, rx * 0.07f)
        ink.color = Color.rgb(8, 8, 8)
        ink.alpha = 255
        canvas.drawOval(oval, ink)
        canvas.restore()
    }

    /**
     * Draws one tendril per clump at a fixed polar angle: -0.28 rad on clump 0 and 2.9 rad on the
     * others. It is longer and thicker on the others, and its curl swings over time.
     */
    private fun drawFrond(canvas: Canvas, host: Clump, t: Float, index: Int) {
        val a = if (index == 0) -0.28f else 2.9f
        val p = host.pointAt(a, t, 0.97f)
        val len = width * if (index == 0) 0.10f else 0.13f
        val ang = host.rotation + a
        val end = p.first + cos(ang) * len to p.second + sin(ang) * len
        val curl = sin(t * 0.31f + host.phase) * len * 0.14f
        path.reset()
        path.moveTo(p.first, p.second)
        path.cubicTo(
            p.first + cos(ang) * len * 0.30f - sin(ang) * curl,
            p.second + sin(ang) * len * 0.30f + cos(ang) * curl,
            p.first + cos(ang) * len * 0.72f + sin(ang) * curl * 0.6f,
            p.second + sin(ang) * len * 0.72f - cos(ang) * curl * 0.6f,
            end.first,
            end.second
        )
        ink.style = Paint.Style.STROKE
        ink.strokeCap = Paint.Cap.ROUND
        ink.strokeWidth = width * if (index == 0) 0.010f else 0.013f
        ink.color = Color.rgb(8, 8, 8)
        canvas.drawPath(path, ink)
    }

    /**
     * Spawns an eye only once the scheduled time has passed and any current eye has ended. Each
     * eye lives 7–16 s, and the next one is due 18–42 s after it closes.
     */
    private fun maybeSpawnEye(now: Long) {
        if (now < nextEyeAt || now < eyeUntil) return
        // randomInt(0, 1) can only pick the first two clumps.
        eyeHost = if (clumps.size >= 2) randomInt(0, 1) else 0
        eyeAngle = randomFloat(0f, TAU)
        eyeSize = randomFloat(0.026f, 0.050f)
        eyePhase = randomFloat(0f, TAU)
        eyeStartedAt = now
        val lifetime = randomLong(7_000L, 16_000L)
        eyeUntil = now + lifetime
        nextEyeAt = eyeUntil + randomLong(18_000L, 42_000L)
    }

    /**
     * Presence fades in over 850 ms and out over the last 1500 ms, smoothed by smoothStep. At age
     * 425 ms, fadeIn is 0.5 and presence is 0.5. The radius scales with presence, so the eye grows
     * and shrinks as well as appearing.
     */
    private fun drawEye(canvas: Canvas, t: Float, now: Long) {
        if (now >= eyeUntil || eyeHost !in clumps.indices) return
        val host = clumps[eyeHost]
        val p = host.pointAt(eyeAngle, t, 0.73f)
        // max(1, …) keeps this value positive.
        val lifetime = max(1L, eyeUntil - eyeStartedAt)
        val age = max(now - eyeStartedAt, 0L)
        val fadeIn = (age / 850f).coerceIn(0f, 1f)
        val fadeOut = ((eyeUntil - now) / 1500f).coerceIn(0f, 1f)
        val presence = smoothStep(min(fadeIn, fadeOut))
        if (presence <= 0.01f) return
        val r = min(width, height) * eyeSize * presence
        // The sine term keeps this value between 0.7 and 1.0, so the white of the eye is squashed
        // vertically to between 70% and 100% of its 0.68·r height.
        val blink = (0.85f + 0.15f * sin(t * 0.37f + eyePhase)).coerceIn(0.12f, 1f)
        // The iris and pupil drift by up to 18% of r sideways and 8% of r vertically.
        val lx = p.first + sin(t * 0.31f + eyePhase) * r * 0.18f
        val ly = p.second + cos(t * 0.23f + eyePhase) * r * 0.08f

        ink.style = Paint.Style.FILL
        ink.alpha = 255
        ink.color = Color.WHITE
        canvas.drawOval(RectF(p.first - r, p.second - r * 0.68f * blink, p.first + r, p.second + r * 0.68f * blink), ink)
        ink.style = Paint.Style.STROKE
        ink.strokeWidth = max(density * 1.5f, r * 0.12f)
        ink.color = Color.rgb(8, 8, 8)
        canvas.drawOval(RectF(p.first - r, p.second - r * 0.68f * blink, p.first + r, p.second + r * 0.68f * blink), ink)
        ink.style = Paint.Style.FILL
        ink.color = Color.rgb(93, 72, 104)
        ink.alpha = 235
        canvas.drawCircle(lx, ly, r * 0.42f, ink)
        ink.alpha = 255
        ink.color = Color.rgb(8, 8, 8)
        canvas.drawCircle(lx, ly, r * 0.17f, ink)
    }

    /**
     * Removes gestures more than 220 ms past release. Keys are collected first and removed after
     * the loop, because removing entries while iterating the map would throw. Arms on an occluded
     * gesture's second leg are drawn here only up to the occluder edge.
     */
    private fun drawGesture(canvas: Canvas, t: Float, now: Long) {
        if (clumps.isEmpty() || gestures.isEmpty()) return

        val expired = mutableListOf<String>()
        gestures.forEach { (key, g) ->
            if (now > g.releaseAt + 220L) {
                expired += key
                return@forEach
            }
            // Null means the arm is fully retracted or has not started, so nothing is drawn.
            val pose = gesturePose(g, t, now) ?: return@forEach
            val host = clumps[pose.hostIndex.coerceIn(0, clumps.lastIndex)]
            if (pose.boundaryX != null && pose.boundaryY != null && pose.onVisibleLeg) {
                // Stop at the occluder boundary; the overlay draws the rest of the limb.
                drawArmSegment(canvas, pose.anchorX, pose.anchorY, pose.boundaryX, pose.boundaryY, t, host, false)
            } else {
                // Used for arms with no occluder and for the first leg of an occluded arm. In both
                // cases the whole arm, fingers included, belongs to this view.
                drawArmSegment(canvas, pose.anchorX, pose.anchorY, pose.currentX, pose.currentY, t, host, true)
            }
        }
        expired.forEach { gestures.remove(it) }
    }

    /**
     * Draws the second leg of occluded arms, from the rectangle edge to the current tip, with
     * fingers. It reads its own clock and never removes gestures; removal happens only in
     * drawGesture.
     */
    internal fun drawGestureOverlay(canvas: Canvas) {
        if (clumps.isEmpty() || gestures.isEmpty()) return
        val now = nowMs()
        val t = now / 1000f
        gestures.forEach { (_, g) ->
            val pose = gesturePose(g, t, now) ?: return@forEach
            if (!pose.onVisibleLeg || pose.boundaryX == null || pose.boundaryY == null) return@forEach
            val host = clumps[pose.hostIndex.coerceIn(0, clumps.lastIndex)]
            drawArmSegment(canvas, pose.boundaryX, pose.boundaryY, pose.currentX, pose.currentY, t, host, true)
        }
    }

    private data class GesturePose(
        val anchorX: Float,
        val anchorY: Float,
        val currentX: Float,
        val currentY: Float,
        val boundaryX: Float?,
        val boundaryY: Float?,
        val onVisibleLeg: Boolean,
        val hostIndex: Int,
    )

    /**
     * Computes where an arm starts and where its tip is. The start is on the clump rim facing the
     * target. Progress eases out from 0 to 1 between start and contact, holds at 1 until release,
     * and eases back to 0 over the next 220 ms. With start 0, contact 260 and now 130, progress is
     * easeOut(0.5) = 0.875.
     */
    private fun gesturePose(g: Gesture, t: Float, now: Long): GesturePose? {
        if (now > g.releaseAt + 220L || clumps.isEmpty()) return null
        val host = clumps[g.hostIndex.coerceIn(0, clumps.lastIndex)]
        val hx = host.x * width
        val hy = host.y * height
        val anchorAngle = atan2(g.targetY - hy, g.targetX - hx)
        /**
         * The clump's rotation is subtracted because pointAt adds it back, so the anchor ends up
         * on the side of the clump that faces the target.
         */
        val anchor = host.pointAt(anchorAngle - host.rotation, t, 0.96f)
        val phase = when {
            now <= g.contactAt -> easeOut(((now - g.startAt).toFloat() / max(1L, g.contactAt - g.startAt)).coerceIn(0f, 1f))
            now <= g.releaseAt -> 1f
            else -> 1f - easeIn(((now - g.releaseAt) / 220f).coerceIn(0f, 1f))
        }
        if (phase <= 0.01f) return null

        val occluder = g.occluder
        if (occluder == null) {
            return GesturePose(
                anchor.first,
                anchor.second,
                anchor.first + (g.targetX - anchor.first) * phase,
                anchor.second + (g.targetY - anchor.second) * phase,
                null,
                null,
                false,
                g.hostIndex,
            )
        }

        /**
         * With an occluder, the path is bent at the occluder edge, and progress is split between
         * the two legs by their lengths, clamped to 22–72% for the first leg. With legs of 30 and
         * 170, the raw share 0.15 becomes 0.22. At progress 0.11 the tip is then halfway to the
         * edge.
         */
        val b = routeBoundaryPoint(occluder, anchor.first, anchor.second, g.targetX, g.targetY)
        val leg1 = distance(anchor.first, anchor.second, b.first, b.second)
        val leg2 = distance(b.first, b.second, g.targetX, g.targetY)
        val total = max(1f, leg1 + leg2)
        val firstPortion = (leg1 / total).coerceIn(0.22f, 0.72f)
        /**
         * While the tip is still on the first leg, onVisibleLeg is false, so drawGesture draws the
         * partial arm itself, fingers included.
         */
        return if (phase <= firstPortion) {
            val lp = (phase / firstPortion).coerceIn(0f, 1f)
            GesturePose(
                anchor.first,
                anchor.second,
                lerp(anchor.first, b.first, lp),
                lerp(anchor.second, b.second, lp),
                b.first,
                b.second,
                false,
                g.hostIndex,
            )
        } else {
            // Remaining progress is spread over the second leg. The 0.001 floor prevents division
            // by zero.
            val lp = ((phase - firstPortion) / max(0.001f, 1f - firstPortion)).coerceIn(0f, 1f)
            GesturePose(
                anchor.first,
                anchor.second,
                lerp(b.first, g.targetX, lp),
                lerp(b.second, g.targetY, lp),
                b.first,
                b.second,
                true,
                g.hostIndex,
            )
        }
    }

    private fun routeBoundaryPoint(rect: RectF, ax: Float, ay: Float, tx: Float, ty: Float): Pair<Float, Float> {
        // From outside, enter where the segment crosses the rectangle; otherwise use the nearest edge point.
        if (!rect.contains(ax, ay)) {
            segmentRectEntry(ax, ay, tx, ty, rect)?.let { return it }
        }

        // Each candidate is the closest point on one edge to the anchor, and the nearest one wins.
        // For rect (0, 0, 100, 50) and anchor (10, 20), the candidates are at distances 10, 90, 20
        // and 30, so (0, 20) is chosen.
        val candidates = listOf(
            rect.left to ay.coerceIn(rect.top, rect.bottom),
            rect.right to ay.coerceIn(rect.top, rect.bottom),
            ax.coerceIn(rect.left, rect.right) to rect.top,
            ax.coerceIn(rect.left, rect.right) to rect.bottom,
        )
        return candidates.minByOrNull { distance(ax, ay, it.first, it.second) } ?: (rect.left to rect.top)
    }

    /**
     * Intersects the segment from anchor to target with the four edge lines. It keeps crossings
     * inside the segment that lie on the rectangle, within 0.5 px, and returns the one closest to
     * the anchor. From (0, 0) to (200, 0) with rect x 100–150, y -10–10, crossings at 0.5 and 0.75
     * give (100, 0). Returns null when nothing is hit.
     */
    private fun segmentRectEntry(ax: Float, ay: Float, tx: Float, ty: Float, rect: RectF): Pair<Float, Float>? {
        val dx = tx - ax
        val dy = ty - ay
        val candidates = mutableListOf<Pair<Float, Pair<Float, Float>>>()
        fun addT(t: Float) {
            if (t !in 0f..1f) return
            val x = ax + dx * t
            val y = ay + dy * t
            if (x in (rect.left - 0.5f)..(rect.right + 0.5f) && y in (rect.top - 0.5f)..(rect.bottom + 0.5f)) {
                candidates += t to (x to y)
            }
        }
        // An axis where the segment barely moves is skipped, to avoid dividing by a near-zero
        // delta.
        if (abs(dx) > 0.0001f) {
            addT((rect.left - ax) / dx)
            addT((rect.right - ax) / dx)
        }
        if (abs(dy) > 0.0001f) {
            addT((rect.top - ay) / dy)
            addT((rect.bottom - ay) / dy)
        }
        return candidates.filter { it.first >= 0f }.minByOrNull { it.first }?.second
    }

    /**
     * Draws one arm piece as a cubic curve that waves sideways, plus nine short hairs on one side.
     * When drawFingers is true it also draws three fingers fanning forward from the end.
     */
    private fun drawArmSegment(
        canvas: Canvas,
        sx: Float,
        sy: Float,
        ex: Float,
        ey: Float,
        t: Float,
        host: Clump,
        drawFingers: Boolean,
    ) {
        val dx = ex - sx
        val dy = ey - sy
        // The length is floored at 1 px, so a zero-length piece does not divide by zero.
        val len = max(1f, sqrt(dx * dx + dy * dy))
        // (nx, ny) is the unit vector perpendicular to the arm. It sets the direction of the wave,
        // the hairs and the finger spread.
        val nx = -dy / len
        val ny = dx / len
        // The wave depends only on time and the host clump's phase, so all arms from one clump
        // wave together. Its size is up to 3% of the shorter side.
        val bend = sin(t * 1.15f + host.phase) * min(width, height) * 0.030f

        path.reset()
        path.moveTo(sx, sy)
        path.cubicTo(
            sx + dx * 0.34f + nx * bend,
            sy + dy * 0.34f + ny * bend,
            sx + dx * 0.72f - nx * bend * 0.55f,
            sy + dy * 0.72f - ny * bend * 0.55f,
            ex,
            ey
        )
        ink.style = Paint.Style.STROKE
        ink.strokeCap = Paint.Cap.ROUND
        ink.strokeWidth = max(density * 4f, width * 0.018f)
        ink.color = Color.rgb(8, 8, 8)
        canvas.drawPath(path, ink)

        ink.strokeWidth = max(0.7f, density * 0.8f)
        ink.color = Color.rgb(8, 8, 8)
        // Hairs sit at 10% to 90% along the straight line from start to end, not on the curve, so
        // they can stand off a strongly bent arm.
        repeat(9) { i ->
            val p = (i + 1) / 10f
            val px = sx + dx * p
            val py = sy + dy * p
            val hairLength = width * 0.013f * (0.7f + 0.3f * sin(t + (i + 1)))
            canvas.drawLine(px, py, px + nx * hairLength, py + ny * hairLength, ink)
        }

        if (!drawFingers) return
        val ux = dx / len
        val uy = dy / len
        // The middle finger points along the arm, 11 dp long. The outer two fan out 5 dp to either
        // side.
        val fingerLength = density * 11f
        val side = density * 5f
        ink.strokeWidth = max(1.3f, density * 1.7f)
        ink.color = Color.rgb(8, 8, 8)
        canvas.drawLine(ex, ey, ex + ux * fingerLength, ey + uy * fingerLength, ink)
        canvas.drawLine(ex, ey, ex + ux * fingerLength + nx * side, ey + uy * fingerLength + ny * side, ink)
        canvas.drawLine(ex, ey, ex + ux * fingerLength - nx * side, ey + uy * fingerLength - ny * side, ink)
    }

    /**
     * Harmonic orders start at 2. The amount eases toward targetAmount in Clump.update.
     */
    private data class Harmonic(val n: Int, var amount: Float, var targetAmount: Float, val phase: Float, val speed: Float)

    /**
     * u is an angle offset from the patch centre in radians, and len is a fraction of view width.
     */
    private data class HairStrand(val u: Float, val len: Float, val bend: Float, val phase: Float, val speed: Float, val fork: Boolean)
    private data class HairPatch(var angle: Float, var targetAngle: Float, val span: Float, val strands: List<HairStrand>)

    /**
     * The angle is polar on the host clump, and rx and ry are fractions of the shorter view side.
     */
    private data class Rift(val angle: Float, val rx: Float, val ry: Float, val phase: Float)

    /**
     * A body defined in polar form. x and y are fractions of the view, radius is a fraction of
     * width, sx and sy stretch it, and rotation turns it. It is an inner class so it can read
     * width and height and use the shared random helpers.
     */
    private inner class Clump(
        var x: Float,
        var y: Float,
        var radius: Float,
        var sx: Float,
        var sy: Float,
        var rotation: Float,
        val phase: Float,
    ) {
        var targetSx = sx
        var targetSy = sy
        var targetRotation = rotation
        /**
         * Each clump picks new targets on its own 9–25 s schedule.
         */
        var nextMutationAt = nowMs() + randomLong(9_000L, 25_000L)

        /**
         * Starts with 9–15 wobble harmonics of up to ±0.13. Mutation can push them up to ±0.23.
         */
        val harmonics = List(randomInt(9, 15)) { index ->
            val amount = randomFloat(-0.13f, 0.13f)
            Harmonic(index + 2, amount, amount, randomFloat(0f, TAU), randomFloat(-0.07f, 0.07f))
        }
        val hairs = List(randomInt(6, 9)) { makeHairPatch(randomFloat(0f, TAU)) }
        val rifts = List(randomInt(1, 3)) {
            Rift(
                randomFloat(0f, TAU),
                randomFloat(0.035f, 0.090f),
                randomFloat(0.010f, 0.035f),
                randomFloat(0f, TAU)
            )
        }

        /**
         * Changes only target values, each with its own chance. update then eases the real values
         * toward them, so shape changes are gradual.
         */
        fun mutate(now: Long) {
            if (now < nextMutationAt) return
            nextMutationAt = now + randomLong(9_000L, 25_000L)
            if (chance(0.78f)) targetSx = randomFloat(0.58f, 2.55f)
            if (chance(0.78f)) targetSy = randomFloat(0.46f, 1.95f)
            if (chance(0.52f)) targetRotation = randomFloat(-1.42f, 1.42f)
            harmonics.forEach { if (chance(0.52f)) it.targetAmount = randomFloat(-0.23f, 0.23f) }
            if (hairs.isNotEmpty() && chance(0.72f)) {
                // The count is at most three. The same patch can be picked more than once.
                val count = randomInt(1, min(3, hairs.size))
                repeat(count) { hairs[randomInt(0, hairs.lastIndex)].targetAngle = randomFloat(0f, TAU) }
            }
        }

        fun update(dt: Float, now: Long) {
            mutate(now)
            // 1 − e^(−k·dt) moves a fixed share per second whatever the frame rate. At 16 ms and k
            // = 0.34 that is about 0.54% per frame, and about 63% of the way after roughly 2.9 s.
            val mainLerp = 1f - kotlin.math.exp(-0.34f * dt)
            val detailLerp = 1f - kotlin.math.exp(-0.22f * dt)
            val hairLerp = 1f - kotlin.math.exp(-0.17f * dt)
            sx += (targetSx - sx) * mainLerp
            sy += (targetSy - sy) * mainLerp
            // Rotation and hair angles move by the shortest signed angle, so they never go the
            // long way around the circle.
            rotation += shortestAngleDelta(rotation, targetRotation) * mainLerp
            harmonics.forEach { it.amount += (it.targetAmount - it.amount) * detailLerp }
            hairs.forEach { h -> h.angle += shortestAngleDelta(h.angle, h.targetAngle) * hairLerp }
        }

        /**
         * Computes the rim radius at angle a. It starts at 1, adds the harmonics and two fixed
         * ripples of orders 7 and 13, floors the sum at 0.2 so the shape cannot fold through its
         * centre, and scales by radius.
         */
        fun radiusAt(a: Float, t: Float): Float {
            var r = 1f
            harmonics.forEach { h -> r += h.amount * sin(a * h.n + h.phase + t * h.speed) }
            r += sin(a * 7f + t * 0.11f + phase) * 0.025f
            r += sin(a * 13f - t * 0.07f - phase) * 0.012f
            return max(0.20f, r) * radius
        }

        fun pointAt(a: Float, t: Float, scale: Float = 1f): Pair<Float, Float> {
            val r = radiusAt(a, t) * scale
            val ang = rotation + a
            // Both axes scale by width, so a clump's proportions do not follow the view's aspect
            // ratio. The scale argument gives the inner contours.
            return (x * width + cos(ang) * r * width * sx) to (y * height + sin(ang) * r * width * sy)
        }
    }

    /**
     * Clump 0 starts wider (sx 1.15–1.65) than clump 1 (sx 0.90–1.35). Both get a starting tilt of
     * up to ±0.65 rad and a random phase.
     */
    private fun makeClump(x: Float, y: Float, radius: Float, index: Int): Clump =
        Clump(x, y, radius, randomFloat(if (index == 0) 1.15f else 0.90f, if (index == 0) 1.65f else 1.35f), randomFloat(if (index == 0) 0.80f else 0.85f, if (index == 0) 1.25f else 1.45f), randomFloat(-0.65f, 0.65f), randomFloat(0f, TAU))

    /**
     * Spreads 82–150 strands evenly across span radians centred on the patch angle, with a little
     * jitter. With 101 strands and span 1.0, strand 0 sits at -0.5, strand 50 at 0 and strand 100
     * at 0.5.
     */
    private fun makeHairPatch(angle: Float): HairPatch {
        val span = randomFloat(0.34f, 1.28f)
        val count = randomInt(82, 150)
        val strands = List(count) { i ->
            val base = (i / max(1f, count - 1f) - 0.5f) * span
            HairStrand(base + randomFloat(-0.012f, 0.012f), randomFloat(0.020f, 0.088f), randomFloat(-0.28f, 0.28f), randomFloat(0f, TAU), randomFloat(0.18f, 0.42f), chance(0.09f))
        }
        return HairPatch(angle, angle, span, strands)
    }

    private fun shortestAngleDelta(from: Float, to: Float): Float {
        // Kotlin's % keeps the sign of the dividend, so d starts in (-TAU, TAU) and is then
        // wrapped into [-π, π]. From 0.1 to 6.2, d = 6.1, which becomes about -0.183.
        var d = (to - from) % TAU
        if (d > PI.toFloat()) d -= TAU
        if (d < -PI.toFloat()) d += TAU
        return d
    }

    /**
     * Cubic ease: it gives 0, 0.5 and 1 at inputs 0, 0.5 and 1, with zero slope at both ends.
     */
    private fun smoothStep(v: Float): Float {
        val x = v.coerceIn(0f, 1f)
        return x * x * (3f - 2f * x)
    }

    /**
     * The arm extends fast at first and slows near contact. It then retracts slowly at first and
     * speeds up.
     */
    private fun easeOut(v: Float): Float = 1f - (1f - v) * (1f - v) * (1f - v)
    private fun easeIn(v: Float): Float = v * v * v
    private fun distance(ax: Float, ay: Float, bx: Float, by: Float): Float = sqrt((bx - ax) * (bx - ax) + (by - ay) * (by - ay))
    private fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t
    private fun chance(p: Float): Boolean = randomFloat(0f, 1f) < p
    /**
     * Shifting right by one gives 0..Int.MAX_VALUE, so the result spans a to b inclusive.
     */
    private fun randomFloat(a: Float, b: Float): Float = a + (b - a) * (rng.nextInt().ushr(1).toFloat() / Int.MAX_VALUE.toFloat())
    /**
     * Both ends are inclusive. If b ≤ a, it returns a.
     */
    private fun randomInt(a: Int, b: Int): Int = if (b <= a) a else rng.nextInt(b - a + 1) + a
    /**
     * Both ends are inclusive. The shift keeps the value non-negative before the modulo.
     */
    private fun randomLong(a: Long, b: Long): Long = if (b <= a) a else a + (rng.nextLong().ushr(1) % (b - a + 1L))
    /**
     * Every timestamp in this class, including actionAtMs from callers, must use this clock.
     */
    private fun nowMs(): Long = SystemClock.uptimeMillis()

    companion object {
        private const val TAU = (Math.PI * 2.0).toFloat()
    }
}
