/*
 * Turns a JSON slide description into an ARGB Bitmap drawn with Android Canvas and StaticLayout
 * text. renderSpec sizes the bitmap so that the longer slide side equals innerWidth and fills it
 * white. It draws an optional background, then walks "items" and hands each one to the shape,
 * text, table or image code according to its "t" key. An item that fails is logged and skipped,
 * while OutOfMemoryError and any failure outside the item loop recycle the bitmap and propagate.
 * Geometry is in EMU and goes through ScaledCanvas.px, and text boxes and table cells share
 * layoutText. Every decoded picture is downsampled to its target box and recycled right after
 * drawing.
 */
package app.slides;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Native-text slide renderer. Geometry is given in EMU; here we map EMU →
 * device px and draw via Android Canvas. */
public final class SlideRenderer {

    /**
     * The class holds no state, and all drawing work is done by static methods.
     */
    public static final SlideRenderer INSTANCE = new SlideRenderer();

    /**
     * The private constructor leaves INSTANCE as the only instance.
     */
    private SlideRenderer() {}

    /** Decode a JSON spec and draw it to a Bitmap. innerWidth = target pixel size of the longer
     * slide side; the other side follows the slide aspect. Parse failures are rethrown. */
    public @NotNull Bitmap renderSpec(@NotNull String specJson, int innerWidth) {
        // Everything is wrapped so that any Throwable, including the checked JSONException from
        // parsing, leaves renderSpec as the same object through sneakyThrow, even though the
        // method declares no checked exceptions.
        try {
            JSONObject spec = new JSONObject(specJson);
            // "w" and "h" are required: getDouble throws JSONException when either one is missing
            // or not numeric.
            double wEmu = spec.getDouble("w");
            double hEmu = spec.getDouble("h");
            // Example: w=12192000 and h=6858000 EMU with innerWidth 1920 give scale ≈ 0.0001575
            // px/EMU, so the bitmap is 1920×1080. If both sides are 0, scale becomes infinite,
            // 0×scale is NaN, and roundToInt throws.
            double scale = innerWidth / Math.max(wEmu, hEmu);   // EMU → px (longer side fits innerWidth)
            // Math.max(1, …) keeps both bitmap dimensions positive even when one slide side rounds
            // to 0 px.
            int w = Math.max(1, roundToInt(wEmu * scale));
            int h = Math.max(1, roundToInt(hEmu * scale));
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            try {
                Canvas c = new Canvas(bmp);
                // The white base is what shows wherever there is no background and no item.
                c.drawColor(Color.WHITE);
                ScaledCanvas s = new ScaledCanvas(c, scale);
                JSONObject bg = spec.optJSONObject("bg");
                // The background is drawn before the items so that items paint over it.
                if (bg != null) drawBackground(s, bg, w, h);
                JSONArray items = spec.optJSONArray("items");
                // A missing "items" array yields a slide that is only white and background.
                if (items == null) items = new JSONArray();
                for (int i = 0, n = items.length(); i < n; i++) {
                    JSONObject it = items.optJSONObject(i);
                    // Entries that are not JSON objects are skipped without a log entry.
                    if (it == null) continue;
                    // OutOfMemoryError is rethrown so that the outer handler recycles the bitmap.
                    // Any other exception drops only this item, logged with its type, and
                    // drawItem's finally has already restored the canvas state for the next item.
                    try { drawItem(s, it); } catch (OutOfMemoryError oom) { throw oom; }
                      catch (Exception e) { Log.w("SlideRenderer", "skipped " + it.optString("t") + ": " + e.getMessage()); }
                }
            } catch (Throwable t) { bmp.recycle(); throw t; }
            // The caller owns the returned bitmap.
            return bmp;
        } catch (Throwable t) {
            // rethrow unchanged, checked JSON errors included
            throw SlideRenderer.<RuntimeException>sneakyThrow(t);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, and the cast is erased at runtime. The
     * original throwable, checked or not, is therefore thrown unwrapped. The return type only lets
     * callers write "throw", because the method never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /** Holds the Canvas plus the EMU→px scale, so drawing code can use real units. */
    private static final class ScaledCanvas {
        /**
         * Multiplying an EMU value by scale gives device pixels, for example 9525 EMU × 0.0001575
         * ≈ 1.5 px.
         */
        final Canvas canvas; final double scale;      // scale = px per EMU
        ScaledCanvas(Canvas c, double s) { canvas = c; scale = s; }
        float px(double emu) { return (float) (emu * scale); }
    }

    // ----------------------------------------------------------------- background

    private static void drawBackground(@NotNull ScaledCanvas s, @NotNull JSONObject bg, int w, int h) {
        // The colour floods the whole canvas, and a colour that cannot be parsed falls back to
        // white.
        if (bg.has("color")) s.canvas.drawColor(parseColorOr(bg.optString("color"), Color.WHITE));
        // An empty string, the default, means there is no background image.
        String img = bg.optString("image", "");
        if (img.length() > 0) {
            // The image is decoded for the full bitmap size so that downsampling aims at the whole
            // slide.
            Bitmap bm = decodeBitmap(img, w, h, null);
            if (bm != null) {
                // The destination rectangle 0,0,w,h stretches the image to the slide regardless of
                // its aspect ratio. The finally block recycles the decoded bitmap even if drawing
                // throws.
                try { s.canvas.drawBitmap(bm, null, new RectF(0, 0, w, h), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG)); }
                finally { bm.recycle(); }
            }
        }
    }

    // ----------------------------------------------------------------- items

    private static void drawItem(@NotNull ScaledCanvas s, @NotNull JSONObject it) throws JSONException {
        // Missing geometry keys default to 0, which puts the item at the origin with zero size.
        float x = s.px(it.optDouble("x", 0));
        float y = s.px(it.optDouble("y", 0));
        float w = s.px(it.optDouble("w", 0));
        float h = s.px(it.optDouble("h", 0));
        // rot is in degrees and is applied about the box centre, so the box turns in place.
        float rot = (float) it.optDouble("rot", 0);
        boolean flipH = it.optBoolean("flipH", false);
        boolean flipV = it.optBoolean("flipV", false);

        Canvas c = s.canvas;
        // save and the restore in finally keep this item's rotation and flip from leaking into
        // later items, even when drawing throws.
        c.save();
        float cx = x + w / 2f, cy = y + h / 2f;
        if (rot != 0) c.rotate(rot, cx, cy);
        // Scaling by -1 about the centre mirrors the content within its own bounding box.
        if (flipH || flipV) c.scale(flipH ? -1f : 1f, flipV ? -1f : 1f, cx, cy);
        try {
            // An unknown or missing "t" draws nothing.
            switch (it.optString("t")) {
                case "shape": drawShape(s, it, x, y, w, h); break;
                case "text":
                    // undo the flip so the text itself stays readable
                    if (flipH || flipV) c.scale(flipH ? -1f : 1f, flipV ? -1f : 1f, cx, cy);
                    drawTextBox(s, it, x, y, w, h);
                    break;
                // A table uses only its origin, because column widths and row heights come from
                // its own "cols" and "rows".
                case "table": drawTable(s, it, x, y); break;
                case "img": drawImage(s, it, x, y, w, h); break;
            }
        } finally { c.restore(); }
    }

    /**
     * A closed geometry is painted in this order: solid fill, then picture fill clipped to the
     * path, then outline, so the stroke stays on top.
     */
    private static void drawShape(@NotNull ScaledCanvas s, @NotNull JSONObject it, float x, float y, float w, float h) {
        String geom = it.optString("geom", "rect");
        String fill = it.optString("fill", "");
        JSONObject line = it.optJSONObject("line");

        Paint stroke = null;
        if (line != null) {
            stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setColor(parseColorOr(line.optString("color"), Color.BLACK));
            // The default width of 9525 EMU is about 1.5 px at scale 0.0001575, and the floor
            // keeps every stroke at least 1 px wide.
            stroke.setStrokeWidth(Math.max(1f, s.px(line.optDouble("w", 9525))));  // ≥1px
        }

        // "adj" matters only for roundRect.
        Path path = buildGeometryPath(geom, x, y, w, h, it.optDouble("adj", 0));
        if (path == null) {
            // open geometry (line / connector) → just stroke a line across the bbox
            if (stroke == null) { stroke = new Paint(Paint.ANTI_ALIAS_FLAG); stroke.setStyle(Paint.Style.STROKE); stroke.setColor(Color.BLACK); stroke.setStrokeWidth(Math.max(1f, s.px(9525))); }
            // The line runs from the top-left to the bottom-right corner of the box, and the flips
            // set in drawItem mirror it onto the other diagonal.
            s.canvas.drawLine(x, y, x + w, y + h, stroke);
            return;
        }
        if (!fill.isEmpty()) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setStyle(Paint.Style.FILL);
            // A fill that cannot be parsed paints black.
            p.setColor(parseColorOr(fill, Color.BLACK));
            s.canvas.drawPath(path, p);
        }
        // picture fill: clip to the shape and draw the image over the bbox
        String fillImg = it.optString("image", "");
        // Boxes smaller than 1 px in either direction skip the picture fill, so decodeBitmap never
        // gets a target size of 0.
        if (!fillImg.isEmpty() && w >= 1f && h >= 1f) {
            Bitmap bm = decodeBitmap(fillImg, roundToInt(w), roundToInt(h), null);
            if (bm != null) {
                try {
                    // save and restore limit the clip to this bitmap, so the later stroke is not
                    // clipped.
                    s.canvas.save();
                    s.canvas.clipPath(path);
                    s.canvas.drawBitmap(bm, null, new RectF(x, y, x + w, y + h), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                    s.canvas.restore();
                } finally { bm.recycle(); }
            }
        }
        if (stroke != null) s.canvas.drawPath(path, stroke);
    }

    /** Returns a path for a closed geometry, or null for open ones (line, connector).
     * Unknown geometries fall back to a rectangle. */
    private static @Nullable Path buildGeometryPath(@NotNull String g, float x, float y, float w, float h, double adj) {
        // r and b are the right and bottom edges in px.
        Path p = new Path();
        float r = x + w, b = y + h;
        switch (g) {
            case "ellipse":
                p.addOval(new RectF(x, y, r, b), Path.Direction.CW);
                return p;
            case "roundRect": {
                // adj is a fraction of the shorter side, with a default of 0.16667 when it is not
                // positive. Example: w=200 and h=100 give a corner radius of about 16.7 px.
                double a = adj > 0 ? adj : 0.16667;
                float rad = (float) (Math.min(w, h) * a);
                p.addRoundRect(new RectF(x, y, r, b), rad, rad, Path.Direction.CW);
                return p;
            }
            case "triangle":
                // The apex sits at the top centre, and the base runs along the bottom edge.
                p.moveTo(x + w / 2, y); p.lineTo(r, b); p.lineTo(x, b); p.close(); return p;
            case "rtTriangle":
                // The right angle is at the bottom-left corner.
                p.moveTo(x, y); p.lineTo(r, b); p.lineTo(x, b); p.close(); return p;
            case "parallelogram": {
                // The top edge is shifted right by a quarter of the width. Example: w=200 puts the
                // top-left corner at x+50 and the bottom-right corner at r-50.
                float off = w * 0.25f;
                p.moveTo(x + off, y); p.lineTo(r, y); p.lineTo(r - off, b); p.lineTo(x, b); p.close(); return p;
            }
            case "hexagon": {
                // The points are at mid-height on the left and right, and the top and bottom edges
                // are inset by a quarter of the width.
                float off = w * 0.25f;
                p.moveTo(x + off, y); p.lineTo(r - off, y); p.lineTo(r, y + h / 2); p.lineTo(r - off, b); p.lineTo(x + off, b); p.lineTo(x, y + h / 2); p.close(); return p;
            }
            case "diamond":
                p.moveTo(x + w / 2, y); p.lineTo(r, y + h / 2); p.lineTo(x + w / 2, b); p.lineTo(x, y + h / 2); p.close(); return p;
            case "chevron": {
                // d is both the length of the point and the depth of the notch. Example: w=200 and
                // h=100 give d=50, with the tip at r and the notch at x+50.
                float d = Math.min(w, h) * 0.5f;
                p.moveTo(x, y); p.lineTo(r - d, y); p.lineTo(r, y + h / 2); p.lineTo(r - d, b); p.lineTo(x, b); p.lineTo(x + d, y + h / 2); p.close(); return p;
            }
            case "homePlate": {
                float d = Math.min(w, h) * 0.5f;
                // This is the chevron outline without the left notch.
                p.moveTo(x, y); p.lineTo(r - d, y); p.lineTo(r, y + h / 2); p.lineTo(r - d, b); p.lineTo(x, b); p.close(); return p;
            }
            case "rightArrow": {
                // Example: w=200 and h=60 give head=60, and the shaft spans the middle half of the
                // height, from y+15 to y+45.
                float head = Math.min(w * 0.5f, h);                  // arrowhead length
                float inset = h * 0.25f, top = y + inset, bot = b - inset;
                p.moveTo(x, top); p.lineTo(r - head, top); p.lineTo(r - head, y);
                p.lineTo(r, y + h / 2); p.lineTo(r - head, b); p.lineTo(r - head, bot);
                p.lineTo(x, bot); p.close(); return p;
            }
            case "leftArrow": {
                float head = Math.min(w * 0.5f, h);
                float inset = h * 0.25f, top = y + inset, bot = b - inset;
                p.moveTo(r, top); p.lineTo(x + head, top); p.lineTo(x + head, y);
                p.lineTo(x, y + h / 2); p.lineTo(x + head, b); p.lineTo(x + head, bot);
                p.lineTo(r, bot); p.close(); return p;
            }
            case "upArrow":
            case "downArrow": {
                // This mirrors the horizontal arrows: the head length is min(h/2, w), and the
                // shaft is the middle half of the width.
                float head = Math.min(h * 0.5f, w);
                float inset = w * 0.25f, left = x + inset, right = r - inset;
                boolean down = g.equals("downArrow");
                if (down) {
                    p.moveTo(left, y); p.lineTo(right, y); p.lineTo(right, b - head);
                    p.lineTo(r, b - head); p.lineTo(x + w / 2, b); p.lineTo(x, b - head); p.lineTo(left, b - head);
                } else {
                    p.moveTo(left, b); p.lineTo(right, b); p.lineTo(right, y + head);
                    p.lineTo(r, y + head); p.lineTo(x + w / 2, y); p.lineTo(x, y + head); p.lineTo(left, y + head);
                }
                p.close(); return p;
            }
            // null tells drawShape to stroke a straight line instead of a path.
            case "line": case "straightConnector1": case "connector":
                return null; // open geometry
            // Unknown names reach default and render as a plain rectangle.
            case "rect": case "": default:
                p.addRect(x, y, r, b, Path.Direction.CW); return p;
        }
    }

    // ----------------------------------------------------------------- text

    /** One laid-out text paragraph plus its flow spacing. */
    private static final class TextBlock {
        /**
         * Both spacing values are already in px.
         */
        final StaticLayout layout; final float spaceBefore, spaceAfter;
        TextBlock(StaticLayout layout, float spaceBefore, float spaceAfter) { this.layout = layout; this.spaceBefore = spaceBefore; this.spaceAfter = spaceAfter; }
        /**
         * This is the vertical space the paragraph takes in the flow: its spacing plus its
         * laid-out height.
         */
        float height() { return spaceBefore + layout.getHeight() + spaceAfter; }
    }

    /**
     * The fill covers the whole bounding box as a rectangle without anti-aliasing, no matter what
     * geometry the item has.
     */
    private static void drawTextBox(@NotNull ScaledCanvas s, @NotNull JSONObject it, float bx, float by, float bw, float bh) {
        String fill = it.optString("fill", "");
        if (!fill.isEmpty()) {
            Paint p = new Paint();
            p.setColor(parseColorOr(fill, Color.BLACK));
            s.canvas.drawRect(bx, by, bx + bw, by + bh, p);
        }
        JSONArray paras = it.optJSONArray("paras");
        // Without "paras" only the fill is drawn.
        if (paras == null) return;
        JSONArray ins = it.optJSONArray("ins");
        // Anchors other than "ctr" and "b", including the default "t", are laid out from the top.
        String anchor = it.optString("anchor", "t");
        // "scale" multiplies every run's font size, and "autofit" lets layoutText shrink it
        // further.
        layoutText(s, paras, bx, by, bw, bh, ins, anchor, it.optDouble("scale", 1.0), it.optBoolean("autofit", false));
    }

    private static void layoutText(@NotNull ScaledCanvas s, @NotNull JSONArray paras, float bx, float by, float bw, float bh,
                                   @Nullable JSONArray ins, @NotNull String anchor, double scale, boolean autofit) {
        // The order of "ins" is left, top, right, bottom, and each missing entry falls back to its
        // own default of 91440 or 45720 EMU.
        float insetLeft = s.px(ins != null ? ins.optDouble(0, 91440) : 91440);
        float insetTop = s.px(ins != null ? ins.optDouble(1, 45720) : 45720);
        float insetRight = s.px(ins != null ? ins.optDouble(2, 91440) : 91440);
        float insetBottom = s.px(ins != null ? ins.optDouble(3, 45720) : 45720);
        // Example: bw=300 px with 14.4 px insets on both sides gives wrapW=271. The width never
        // drops below 1 px.
        int wrapW = roundToInt(Math.max(1f, bw - insetLeft - insetRight));
        // availH can be 0 or negative for small boxes, and the autofit loop then does nothing.
        float availH = bh - insetTop - insetBottom;

        // totalH is the sum of each block's spaceBefore, layout height and spaceAfter.
        List<TextBlock> laid = buildParagraphs(s, paras, wrapW, scale);
        double sum = 0.0;
        for (TextBlock b : laid) sum += b.height();
        float totalH = (float) sum;

        if (autofit) {
            // shrink to fit the inset box on overflow (never grow), at most 6 steps of 10%
            int guard = 0;
            // The loop runs at most six times because of guard++ < 6, so the smallest scale is the
            // input × 0.9⁶ ≈ 0.53. It stops as soon as the text fits. Each pass rebuilds every
            // layout.
            while (totalH > availH && availH > 0 && guard++ < 6) {
                scale *= 0.9;
                laid = buildParagraphs(s, paras, wrapW, scale);
                sum = 0.0;
                for (TextBlock b : laid) sum += b.height();
                totalH = (float) sum;
            }
        }

        // vertical anchor
        float y;
        // With centering, overflowing text starts above the inset top by half the overflow.
        if ("ctr".equals(anchor)) y = by + insetTop + (availH - totalH) / 2f;
        else if ("b".equals(anchor)) y = by + bh - insetBottom - totalH;
        else y = by + insetTop;

        // If the laid-out text can't fit the inset box (anchor center/bottom), clamp the first
        // paragraph's top so the overflow is split evenly above and below the inset box.
        if (totalH > availH && !"t".equals(anchor)) {
            float insetBoxTop = by + insetTop;
            // Example: availH=100 and totalH=140 give a lower bound of insetBoxTop−20. The bottom
            // anchor first computes insetBoxTop−40 and is raised to −20, which is the same
            // position the centre anchor produces.
            y = Math.max(insetBoxTop - (totalH - availH) / 2f, Math.min(y, insetBoxTop));
        }

        // Each StaticLayout draws from its own origin, so the canvas is translated to the left
        // inset and the current y.
        for (TextBlock b : laid) {
            y += b.spaceBefore;
            s.canvas.save();
            s.canvas.translate(bx + insetLeft, y);
            b.layout.draw(s.canvas);
            s.canvas.restore();
            // y moves past the layout height and spaceAfter, which ends up matching the block
            // height used for totalH.
            y += b.layout.getHeight() + b.spaceAfter;
        }
    }

    private static @NotNull List<TextBlock> buildParagraphs(@NotNull ScaledCanvas s, @NotNull JSONArray paras,
                                                           int wrapW, double scale) {
        // One TextPaint is shared by all paragraphs, and its size is reset for each paragraph
        // below.
        List<TextBlock> out = new ArrayList<>();
        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        // Black is only the base colour, because every run gets its own ForegroundColorSpan.
        tp.setColor(Color.BLACK);
        for (int i = 0, n = paras.length(); i < n; i++) {
            JSONObject p = paras.optJSONObject(i);
            if (p == null) continue;
            JSONArray runs = p.optJSONArray("runs");
            // A paragraph without "runs" is laid out as an empty paragraph at endSz.
            if (runs == null) runs = new JSONArray();
            SpannableStringBuilder sb = new SpannableStringBuilder();
            float maxSz = 0f, firstSz = 0f;
            for (int j = 0, rn = runs.length(); j < rn; j++) {
                JSONObject r = runs.optJSONObject(j);
                if (r == null) continue;
                // "sz" is in hundredths of a point, and 12700 EMU make a point. Example: 1800 → 18
                // pt → 228600 EMU → about 36 px at scale 0.0001575, before the autofit multiplier.
                float szPx = (float) (r.optDouble("sz", 1800) / 100.0 * 12700.0 * s.scale * scale);
                // firstSz comes from the first run object even if that run's text is empty,
                // because the size is read before the empty-text check.
                if (firstSz == 0f) firstSz = szPx;
                maxSz = Math.max(maxSz, szPx);
                String text = r.optString("t", "");
                // An empty run still counts toward firstSz and maxSz but adds no characters.
                if (text.length() == 0) continue;
                // a and z bound this run's characters in the builder.
                int a = sb.length(); sb.append(text); int z = sb.length();
                int szInt = Math.max(1, roundToInt(szPx));
                // AbsoluteSizeSpan with a single int argument is in px, and the size is floored at
                // 1.
                sb.setSpan(new AbsoluteSizeSpan(szInt), a, z, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(new ForegroundColorSpan(parseColorOr(r.optString("color"), Color.BLACK)), a, z, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(new TypefaceSpan(mapFontFamily(r.optString("font", ""))), a, z, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                boolean bold = r.optBoolean("b", false), italic = r.optBoolean("i", false);
                // Bold together with italic becomes a single BOLD_ITALIC style span.
                if (bold || italic) sb.setSpan(new StyleSpan(bold && italic ? Typeface.BOLD_ITALIC : bold ? Typeface.BOLD : Typeface.ITALIC), a, z, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (r.optBoolean("u", false)) sb.setSpan(new UnderlineSpan(), a, z, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (r.optBoolean("strike", false)) sb.setSpan(new StrikethroughSpan(), a, z, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // paragraph default size = endSz (an all-empty paragraph still gets its size)
            float endSz = (float) (p.optDouble("endSz", 1800) / 100.0 * 12700.0 * s.scale * scale);
            // When there are no runs, the bullet and the base paint size use endSz.
            if (firstSz == 0f) firstSz = endSz;
            String bullet = p.optString("bullet", "");
            float marL = s.px(p.optDouble("marL", 0)), indent = s.px(p.optDouble("indent", 0));
            // Paragraphs that have no text get no bullet.
            if (bullet.length() > 0 && sb.length() > 0) {
                // The non-breaking space keeps the bullet on the same line as the first word when
                // text wraps.
                String pfx = bullet + "\u00A0"; // bullet + non-breaking space
                sb.insert(0, pfx);
                // The bullet prefix gets its own size, taken from the first run's size.
                int bsz = Math.max(1, roundToInt(firstSz));
                sb.setSpan(new AbsoluteSizeSpan(bsz), 0, pfx.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The bullet colour is "bulletColor" if present, otherwise the first non-empty run
                // colour.
                sb.setSpan(new ForegroundColorSpan(parseColorOr(p.optString("bulletColor"), firstRunColor(runs))), 0, pfx.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // A single space at endSz gives an empty paragraph the height of one line.
            if (sb.length() == 0) { sb.append(" "); sb.setSpan(new AbsoluteSizeSpan(Math.max(1, roundToInt(endSz))), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); }
            // first-line hanging indent: first line starts at marL+indent, wrapped lines at marL
            int firstPx = roundToInt(Math.max(0, marL + indent));
            int restPx = roundToInt(Math.max(0, marL));
            if (firstPx > 0 || restPx > 0)
                sb.setSpan(new LeadingMarginSpan.Standard(firstPx, restPx), 0, sb.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            String algn = p.optString("algn", "l");
            // "r" maps to ALIGN_OPPOSITE, which is the right edge for left-to-right text. "just"
            // and unknown values fall through to ALIGN_NORMAL.
            Layout.Alignment al = "ctr".equals(algn) ? Layout.Alignment.ALIGN_CENTER
                    : "r".equals(algn) ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;

            // This base size affects only characters without a size span. Every run, the bullet
            // prefix and the placeholder space carry one.
            tp.setTextSize(firstSz);
            // lnSpc is a percentage (100 = single), clamped to 50..300%; the factor multiplies each line's height.
            double lnSpcPct = clamp(p.optDouble("lnSpc", 100), 50.0, 300.0);
            float factor = (float) (lnSpcPct / 100.0);
            // setIncludePad(false) leaves out the extra font padding, so the height is just the
            // lines times the spacing factor.
            StaticLayout.Builder builder = StaticLayout.Builder.obtain(sb, 0, sb.length(), tp, Math.max(1, wrapW))
                    .setAlignment(al).setIncludePad(false).setLineSpacing(0f, factor);
            // Justification needs API 26 or later. Older devices keep "just" paragraphs
            // left-aligned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && "just".equals(p.optString("algn")))
                builder.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
            // spcBef and spcAft are in hundredths of a point, like "sz", but the autofit scale
            // does not shrink them.
            out.add(new TextBlock(builder.build(),
                    (float) (p.optDouble("spcBef", 0) / 100.0 * 12700.0 * s.scale),
                    (float) (p.optDouble("spcAft", 0) / 100.0 * 12700.0 * s.scale)));
        }
        return out;
    }

    // ----------------------------------------------------------------- table

    private static void drawTable(@NotNull ScaledCanvas s, @NotNull JSONObject it, float ox, float oy) {
        // Without both "cols" and "rows" no part of the table is drawn.
        JSONArray cols = it.optJSONArray("cols");
        if (cols == null) return;
        JSONArray rows = it.optJSONArray("rows");
        if (rows == null) return;

        // cumulative column x boundaries
        float[] xs = new float[cols.length() + 1];
        // xs holds the column boundaries. Example: widths of 100 and 200 px give ox, ox+100 and
        // ox+300.
        xs[0] = ox;
        for (int i = 0, n = cols.length(); i < n; i++) xs[i + 1] = xs[i] + s.px(cols.optDouble(i, 0));

        Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        border.setStyle(Paint.Style.STROKE);
        // y moves down by each row's own height, so a cell that spans several rows extends into
        // the rows below it.
        float y = oy;
        for (int ri = 0, rn = rows.length(); ri < rn; ri++) {
            JSONObject row = rows.optJSONObject(ri);
            if (row == null) continue;
            float rh = s.px(row.optDouble("h", 0));
            JSONArray cells = row.optJSONArray("cells");
            if (cells == null) cells = new JSONArray();
            // col is the grid column of the next cell. It moves by each cell's span, merged
            // continuation cells included.
            int col = 0;
            for (int ci = 0, cn = cells.length(); ci < cn; ci++) {
                JSONObject cell = cells.optJSONObject(ci);
                if (cell == null) continue;
                int span = Math.max(1, cell.optInt("span", 1));
                // Cells beyond the last column are dropped.
                if (col >= cols.length()) break;
                // A span that runs past the last column is clamped to the right edge of the table.
                float cx0 = xs[col], cx1 = xs[Math.min(cols.length(), col + span)];
                int rowSpan = Math.max(1, cell.optInt("rowSpan", 1));
                float renderH = rh;
                // Example: rowSpan=3 adds the heights of the next two rows. Rows that are missing
                // or are not objects add 0.
                for (int rs = 1; rs < rowSpan; rs++) {
                    JSONObject nr = rows.optJSONObject(ri + rs);
                    renderH += s.px(nr != null ? nr.optDouble("h", 0) : 0);
                }
                // col advances before the merged check, so continuation cells still take up their
                // grid columns.
                col += span;
                // Merged continuation cells draw no fill, text or borders. The spanning cell above
                // or to the left covers their area.
                if (cell.optBoolean("merged", false)) continue; // continuation cell under a merge
                String fill = cell.optString("fill", "");
                if (!fill.isEmpty()) {
                    Paint p = new Paint(); p.setColor(parseColorOr(fill, Color.BLACK));
                    s.canvas.drawRect(cx0, y, cx1, y + renderH, p);
                }
                JSONArray paras = cell.optJSONArray("paras");
                // Cells use a text scale of 1 and never autofit.
                if (paras != null) layoutText(s, paras, cx0, y, cx1 - cx0, renderH, cell.optJSONArray("ins"), cell.optString("anchor", "t"), 1.0, false);
                // per-cell borders (falls back to a light grey if none specified)
                JSONObject cb = cell.optJSONObject("borders");
                // Each side is stroked on its own, so an edge shared by two cells is drawn twice
                // and the second stroke ends up on top.
                drawBorder(cb, border, s, "l", cx0, y, cx0, y + renderH);
                drawBorder(cb, border, s, "r", cx1, y, cx1, y + renderH);
                drawBorder(cb, border, s, "t", cx0, y, cx1, y);
                drawBorder(cb, border, s, "b", cx0, y + renderH, cx1, y + renderH);
            }
            // The row advance uses this row's height, not renderH.
            y += rh;
        }
    }

    private static void drawBorder(@Nullable JSONObject cb, @NotNull Paint border, @NotNull ScaledCanvas s,
                                   @NotNull String side, float x0, float y0, float x1, float y1) {
        // The keys of "borders" are "l", "r", "t" and "b".
        JSONObject e = cb != null ? cb.optJSONObject(side) : null;
        // "none" hides just this side.
        if (e != null && e.optBoolean("none", false)) return;
        // With no colour, or one that cannot be parsed, the default grey is used.
        border.setColor(parseColorOr(e != null ? e.optString("color") : null, Color.parseColor("#9AA5B4")));
        // The width defaults to 12700 EMU, about 2 px at scale 0.0001575, and is at least 1 px.
        // The shared Paint is set up again on every call.
        border.setStrokeWidth(Math.max(1f, s.px(e != null ? e.optDouble("w", 12700) : 12700)));
        s.canvas.drawLine(x0, y0, x1, y1, border);
    }

    // ----------------------------------------------------------------- image / media

    private static void drawImage(@NotNull ScaledCanvas s, @NotNull JSONObject it,
                                  float dx, float dy, float dw, float dh) throws JSONException {
        // Below 1 px the rounded target size for decoding would be 0.
        if (dw < 1 || dh < 1) return;            // degenerate box can't hold a bitmap
        JSONArray crop = it.optJSONArray("crop");
        // "src" is required: getString throws JSONException, and renderSpec logs that and skips
        // the item.
        Bitmap bm = decodeBitmap(it.getString("src"), roundToInt(dw), roundToInt(dh), crop);
        if (bm == null) return;
        try {
            // A null source rectangle means the whole bitmap is drawn.
            Rect src = null;
            if (crop != null) {
                // Crop values are fractions of the decoded bitmap in the order left, top, right,
                // bottom. Example: width 1000 with crop [0.1, 0, 0.2, 0] gives l=100 and r=800.
                int l = roundToInt(crop.optDouble(0, 0) * bm.getWidth());
                int t = roundToInt(crop.optDouble(1, 0) * bm.getHeight());
                int r = bm.getWidth() - roundToInt(crop.optDouble(2, 0) * bm.getWidth());
                int b = bm.getHeight() - roundToInt(crop.optDouble(3, 0) * bm.getHeight());
                // The clamps keep each edge inside the bitmap, with the right edge at least one
                // past the left and the bottom at least one past the top.
                src = new Rect(clamp(l, 0, bm.getWidth() - 1), clamp(t, 0, bm.getHeight() - 1),
                        clamp(r, l + 1, bm.getWidth()), clamp(b, t + 1, bm.getHeight()));
            }
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            // "alpha" is a 0..1 fraction. Example: 0.5 → 127.5 → 128.
            if (it.has("alpha")) p.setAlpha(clamp(roundToInt(it.optDouble("alpha", 1) * 255), 0, 255));
            // round-crop ellipse → clip the drawn image to an oval
            if ("ellipse".equals(it.optString("geom"))) {
                s.canvas.save();
                Path clip = new Path(); clip.addOval(new RectF(dx, dy, dx + dw, dy + dh), Path.Direction.CW);
                s.canvas.clipPath(clip);
                // The cropped region is stretched to fill the item box.
                s.canvas.drawBitmap(bm, src, new RectF(dx, dy, dx + dw, dy + dh), p);
                s.canvas.restore();
            } else {
                s.canvas.drawBitmap(bm, src, new RectF(dx, dy, dx + dw, dy + dh), p);
            }
        } finally { bm.recycle(); }
    }

    /**
     * targetWidth and targetHeight are in px. The result is null when the file has no readable
     * bounds; the caller must recycle a non-null result.
     */
    private static @Nullable Bitmap decodeBitmap(@NotNull String src, int targetWidth, int targetHeight, @Nullable JSONArray crop) {
        String path = removePrefix(src, "file://");
        BitmapFactory.Options o = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        if (o.outWidth <= 0 || o.outHeight <= 0) { Log.w("SlideRenderer", "undecodable media " + path); return null; }
        // account for crop to avoid over-downsampling
        double cw = crop != null ? (1.0 - crop.optDouble(0, 0) - crop.optDouble(2, 0)) : 1.0;
        double ch = crop != null ? (1.0 - crop.optDouble(1, 0) - crop.optDouble(3, 0)) : 1.0;
        // The 0.01 floor stops division by zero or by a negative fraction when the crops cover the
        // whole image.
        double nw = Math.max(1, targetWidth / Math.max(0.01, cw));
        double nh = Math.max(1, targetHeight / Math.max(0.01, ch));
        int sample = 1;
        while ((o.outWidth / (sample * 2)) >= nw && (o.outHeight / (sample * 2)) >= nh) sample *= 2;
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = sample; o2.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // This can return null if the full decode fails.
        return BitmapFactory.decodeFile(path, o2);
    }

    // ----------------------------------------------------------------- helpers

    private static int firstRunColor(@NotNull JSONArray runs) {
        // Returns the colour of the first run with a non-empty colour string. A value that cannot
        // be parsed there gives black, and the search does not continue.
        for (int i = 0, n = runs.length(); i < n; i++) {
            JSONObject r = runs.optJSONObject(i);
            String c = r != null ? r.optString("color") : null;
            if (c != null && c.length() > 0) return parseColorOr(c, Color.BLACK);
        }
        return Color.BLACK;
    }

    private static int parseColorOr(@Nullable String hex, int def) {
        if (hex == null || hex.length() == 0) return def;
        // Color.parseColor throws for strings it cannot parse, and those fall back to def.
        try { return Color.parseColor(hex); } catch (Exception e) { return def; }
    }

    private static @NotNull String mapFontFamily(@NotNull String pptxFont) {
        // Locale.ROOT keeps lowercasing the same on every device locale.
        String f = pptxFont.toLowerCase(Locale.ROOT);
        // The monospace keys are checked first, so "Mono Serif" maps to monospace.
        if (f.contains("courier") || f.contains("consolas") || f.contains("mono")) return "monospace";
        // "serif" alone counts only when "sans" is absent, so "Sans Serif" and unknown or empty
        // names become sans-serif.
        if (f.contains("times") || f.contains("georgia") || f.contains("cambria") || f.contains("garamond")
                || f.contains("book antiqua") || f.contains("palatino") || (f.contains("serif") && !f.contains("sans")))
            return "serif";
        return "sans-serif";
    }

    /** Rounds to the nearest int, saturating at the int range; NaN is rejected. */
    private static int roundToInt(double v) {
        if (Double.isNaN(v)) throw new IllegalArgumentException("NaN cannot be rounded");
        // Values outside the int range saturate, so (int) Math.round below never overflows.
        if (v > Integer.MAX_VALUE) return Integer.MAX_VALUE;
        if (v < Integer.MIN_VALUE) return Integer.MIN_VALUE;
        return (int) Math.round(v);
    }

    /** Rounds to the nearest int; NaN is rejected. */
    private static int roundToInt(float v) {
        if (Float.isNaN(v)) throw new IllegalArgumentException("NaN cannot be rounded");
        // Math.round(float) already returns an int and saturates at the int range.
        return Math.round(v);
    }

    /** Clamps v into min..max; an empty range is rejected. */
    private static int clamp(int v, int min, int max) {
        // For example, clamp(5, 3, 2) throws instead of picking a bound.
        if (min > max) throw new IllegalArgumentException("empty range " + min + ".." + max);
        return v < min ? min : v > max ? max : v;
    }

    /** Clamps v into min..max; an empty range is rejected, NaN passes through. */
    private static double clamp(double v, double min, double max) {
        if (min > max) throw new IllegalArgumentException("empty range " + min + ".." + max);
        // Every comparison with NaN is false, which is why NaN comes back unchanged.
        return v < min ? min : v > max ? max : v;
    }

    private static @NotNull String removePrefix(@NotNull String s, @NotNull String prefix) {
        // Only a leading occurrence is removed, and a string without the prefix is returned as is.
        return s.startsWith(prefix) ? s.substring(prefix.length()) : s;
    }
}
