package app.color;

import android.graphics.Color;

import app.colorspace.XyzConverter;

/** Color appearance attributes of a color under given viewing conditions. */
public final class CamColor {
    public final float hue;
    public final float chroma;
    public final float lightness;
    /**
     * Holds 1.7·J/(1+0.007·J) computed from lightness rather than M; for example, J=50 gives
     * 85/1.35 ≈ 62.96.
     */
    public final float colorfulness;
    /**
     * Holds a* = M*·cos(hue), and yellowness holds b* = M*·sin(hue), where M* =
     * ln(1+0.0228·M)/0.0228.
     */
    public final float redness;
    public final float yellowness;

    public CamColor(float hue, float chroma, float lightness, float colorfulness, float redness, float yellowness) {
        this.hue = hue;
        this.chroma = chroma;
        this.lightness = lightness;
        this.colorfulness = colorfulness;
        this.redness = redness;
        this.yellowness = yellowness;
    }

    /**
     * Only the red, green and blue channels are read, so the alpha byte of argb has no effect on
     * the result.
     */
    public static CamColor fromArgb(int argb) {
        ViewingConditions viewingConditions = ViewingConditions.DEFAULT;
        float red = ColorMatrices.linearized(Color.red(argb));
        float green = ColorMatrices.linearized(Color.green(argb));
        float blue = ColorMatrices.linearized(Color.blue(argb));
        // linear sRGB to XYZ
        float[][] srgbToXyz = ColorMatrices.srgbToXyz;
        float[] xRow = srgbToXyz[0];
        float x = xRow[0] * red + xRow[1] * green + xRow[2] * blue;
        float[] yRow = srgbToXyz[1];
        float y = yRow[0] * red + yRow[1] * green + yRow[2] * blue;
        float[] zRow = srgbToXyz[2];
        float z = zRow[0] * red + zRow[1] * green + zRow[2] * blue;
        // XYZ to cone responses
        float[][] cam16 = ColorMatrices.cam16;
        float[] rRow = cam16[0];
        float rC = rRow[0] * x + rRow[1] * y + rRow[2] * z;
        float[] gRow = cam16[1];
        float gC = gRow[0] * x + gRow[1] * y + gRow[2] * z;
        float[] bRow = cam16[2];
        float bC = bRow[0] * x + bRow[1] * y + bRow[2] * z;
        float[] rgbGain = viewingConditions.rgbGain;
        float rD = rgbGain[0] * rC;
        float gD = rgbGain[1] * gC;
        float bD = rgbGain[2] * bC;
        float fl = viewingConditions.fl;
        // The absolute value keeps the fractional power defined for negative cone responses;
        // signum restores the sign on the next lines.
        float rAF = (float) Math.pow(Math.abs(rD) * fl / 100.0, 0.42);
        float gAF = (float) Math.pow(Math.abs(gD) * fl / 100.0, 0.42);
        float bAF = (float) Math.pow(Math.abs(bD) * fl / 100.0, 0.42);
        // The response saturates toward ±400 as rAF grows; for example, rAF = 27.13 gives exactly
        // 200.
        float rA = Math.signum(rD) * 400.0F * rAF / (rAF + 27.13F);
        float gA = Math.signum(gD) * 400.0F * gAF / (gAF + 27.13F);
        float bA = Math.signum(bD) * 400.0F * bAF / (bAF + 27.13F);
        // Opponent axes are a = (11R − 12G + B)/11 and b = (R + G − 2B)/9; u feeds the chroma
        // denominator and p2 becomes the achromatic response A after scaling by nbb.
        float redGreen = (float) (gA * -12.0 + rA * 11.0 + bA) / 11.0F;
        float yellowBlue = (float) (rA + gA - bA * 2.0) / 9.0F;
        float u = (rA * 20.0F + gA * 20.0F + 21.0F * bA) / 20.0F;
        float p2 = (rA * 40.0F + gA * 20.0F + bA) / 20.0F;
        // atan2 returns a value in (−π, π], so the degrees fall in (−180, 180]; for example, −90
        // wraps to 270.
        float hue = (float) Math.atan2(yellowBlue, redGreen) * 180.0F / 3.1415927F;
        if (hue < 0.0F) {
            hue += 360.0F;
        } else if (hue >= 360.0F) {
            hue -= 360.0F;
        }
        float hueRadians = 3.1415927F * hue / 180.0F;
        float ac = p2 * viewingConditions.nbb;
        float aw = viewingConditions.aw;
        float c = viewingConditions.c;
        // J = 100·(A/Aw)^(c·z), so an achromatic response equal to aw gives J = 100.
        float j = (float) Math.pow(ac / aw, viewingConditions.z * c) * 100.0F;
        Math.sqrt(j / 100.0F);
        float awPlus4 = aw + 4.0F;
        // The eccentricity term is (cos(h + 2 rad) + 3.8)/4, scaled by 3846.1538 (50000/13), nc
        // and ncb, times the opponent magnitude over (u + 0.305).
        float t = (float) (Math.cos((hue < 20.14 ? 360.0F + hue : hue) * 3.141592653589793 / 180.0 + 2.0) + 3.8)
                * 0.25F * 3846.1538F * viewingConditions.nc * viewingConditions.ncb
                * (float) Math.sqrt(yellowBlue * yellowBlue + redGreen * redGreen) / (u + 0.305F);
        // alpha = (1.64 − 0.29^n)^0.73 · t^0.9, and chroma is alpha·sqrt(J/100).
        float alpha = (float) Math.pow(1.64 - Math.pow(0.29, viewingConditions.n), 0.73) * (float) Math.pow(t, 0.9);
        float chroma = alpha * (float) Math.sqrt(j / 100.0);
        float m = viewingConditions.flRoot * chroma;
        Math.sqrt(alpha * c / awPlus4);
        float mstar = (float) Math.log(m * 0.0228F + 1.0F) * 43.85965F;
        float astar = mstar * (float) Math.cos(hueRadians);
        float bstar = mstar * (float) Math.sin(hueRadians);
        return new CamColor(hue, chroma, j, 1.7F * j / (0.007F * j + 1.0F), astar, bstar);
    }

    public static CamColor fromLch(float j, float chroma, float hue) {
        ViewingConditions viewingConditions = ViewingConditions.DEFAULT;
        float c = viewingConditions.c;
        double jRatio = j / 100.0;
        Math.sqrt(jRatio);
        float awPlus4 = viewingConditions.aw + 4.0F;
        float m = viewingConditions.flRoot * chroma;
        Math.sqrt(chroma / (float) Math.sqrt(jRatio) * viewingConditions.c / awPlus4);
        float mstar = (float) Math.log(m * 0.0228 + 1.0) * 43.85965F;
        double hueRadians = 3.1415927F * hue / 180.0F;
        float astar = mstar * (float) Math.cos(hueRadians);
        float bstar = mstar * (float) Math.sin(hueRadians);
        return new CamColor(hue, chroma, j, 1.7F * j / (0.007F * j + 1.0F), astar, bstar);
    }

    /** Converts these attributes back to a color under the given viewing conditions. */
    public final int toColor(ViewingConditions viewingConditions) {
        float chroma = this.chroma;
        float lightness = this.lightness;
        float alpha;
        // A zero chroma or lightness gives alpha 0, so the sqrt(0) divisor is never reached; t and
        // gamma then become 0, so a and b are 0 and the result is achromatic.
        if (chroma != 0.0 && lightness != 0.0) {
            alpha = chroma / (float) Math.sqrt(lightness / 100.0);
        } else {
            alpha = 0.0F;
        }
        // Inverts alpha = k·t^0.9 by raising alpha/k to 1/0.9 = 1.1111.
        float t = (float) Math.pow(alpha / Math.pow(1.64 - Math.pow(0.29, viewingConditions.n), 0.73), 1.1111111111111112);
        double hueRadians = hue * 3.1415927F / 180.0F;
        float eHue = (float) (Math.cos(2.0 + hueRadians) + 3.8) * 0.25F;
        // Recovers A/Aw as (J/100)^(1/(c·z)), the inverse of the J formula in fromArgb.
        float jRoot = (float) Math.pow(lightness / 100.0, 1.0 / viewingConditions.c / viewingConditions.z);
        float ac = viewingConditions.aw * jRoot;
        float p1 = eHue * 3846.1538F * viewingConditions.nc * viewingConditions.ncb;
        float p2 = ac / viewingConditions.nbb;
        float hSin = (float) Math.sin(hueRadians);
        float hCos = (float) Math.cos(hueRadians);
        // gamma is the opponent magnitude solved from t, the eccentricity term p1 and the
        // achromatic p2; a and b split it along the hue direction.
        float gamma = (0.305F + p2) * 23.0F * t / (t * 108.0F * hSin + (11.0F * t * hCos + p1 * 23.0F));
        float a = hCos * gamma;
        float b = gamma * hSin;
        float p2Scaled = p2 * 460.0F;
        // These three linear combinations, each over 1403, invert the opponent and achromatic
        // definitions back to adapted responses.
        float rA = (288.0F * b + (451.0F * a + p2Scaled)) / 1403.0F;
        float gA = (p2Scaled - 891.0F * a - 261.0F * b) / 1403.0F;
        float bA = (p2Scaled - a * 220.0F - b * 6300.0F) / 1403.0F;
        // Inverts rA = 400·x/(x + 27.13) as x = 27.13·|rA|/(400 − |rA|); a magnitude above 400
        // gives a negative x, which is clamped to 0.
        float rCBase = (float) Math.max(0.0, Math.abs(rA) * 27.13 / (400.0 - Math.abs(rA)));
        float rSign = Math.signum(rA);
        float flScale = 100.0F / viewingConditions.fl;
        // Raising to 2.380952 (1/0.42) and scaling by 100/fl undoes the power step of the forward
        // model.
        float rC = rSign * flScale * (float) Math.pow(rCBase, 2.380952380952381);
        float gCBase = (float) Math.max(0.0, Math.abs(gA) * 27.13 / (400.0 - Math.abs(gA)));
        float gC = Math.signum(gA) * flScale * (float) Math.pow(gCBase, 2.380952380952381);
        float bCBase = (float) Math.max(0.0, Math.abs(bA) * 27.13 / (400.0 - Math.abs(bA)));
        float bC = Math.signum(bA) * flScale * (float) Math.pow(bCBase, 2.380952380952381);
        float[] rgbGain = viewingConditions.rgbGain;
        // Dividing by rgbGain undoes the per-channel gain applied in fromArgb.
        float rF = rC / rgbGain[0];
        float gF = gC / rgbGain[1];
        float bF = bC / rgbGain[2];
        // cone responses back to XYZ
        float[][] cam16ToXyz = ColorMatrices.cam16ToXyz;
        float[] xRow = cam16ToXyz[0];
        float x = xRow[0] * rF + xRow[1] * gF + xRow[2] * bF;
        float[] yRow = cam16ToXyz[1];
        float y = yRow[0] * rF + yRow[1] * gF + yRow[2] * bF;
        float[] zRow = cam16ToXyz[2];
        return XyzConverter.xyzToColor(x, y, zRow[0] * rF + zRow[1] * gF + zRow[2] * bF);
    }
}
