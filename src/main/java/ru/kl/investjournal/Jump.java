/*
 * Works on price series stored as [epoch ms, price] points in ascending time order. bestMove scans
 * window end points backwards from the newest point to find the largest rise above a window
 * minimum and the largest fall below a window maximum. sum lays several weighted series onto the
 * union of their timestamps, carrying each series' value forward between its own points; times
 * before a series' first point are left out, as that series has no value there yet.
 */
package ru.kl.investjournal;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** Событие "скачок цены за окно" и сборка "Итого" из базовых графиков с весами.
 *  Записи: double[]{time(epoch ms), price}. */
public class Jump {

    /** Ищет самое большое изменение цены за окно windowMs, оканчивающееся не раньше cutoff
     *  (последняя точка проверяется всегда). Изменение — доля (0.01 = 1%).
     *  Возвращает { рост, минимум окна } или { падение, максимум окна }, либо null если меньше minPct. */
    public static double[] bestMove(List<double[]> xs, long windowMs, long cutoff, String direction, double minPct) {
        // direction: "up" | "down" | "both". Два шага: внешний — конец окна,
        // внутренний — поиск экстремумов в предыдущих windowMs.
        double bestUp = 0, bestDown = 0, bestLow = 0, bestHigh = 0;
        int n = xs.size();
        for (int i = n - 1; i >= 1; i--) {
            double[] end = xs.get(i);
            // Stops once end points are older than cutoff, but the i < n - 1 guard ensures the
            // newest point is always evaluated.
            if (end[0] < cutoff && i < n - 1) break;
            double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
            for (int j = i - 1; j >= 0; j--) {
                double[] p = xs.get(j);
                // Points are assumed to be time-sorted, so the first point older than the window
                // ends the inner scan; the end point itself is never part of lo or hi.
                if (p[0] < end[0] - windowMs) break;
                lo = Math.min(lo, p[1]);
                hi = Math.max(hi, p[1]);
            }
            // Skips end points that have no earlier point inside the window, or whose window
            // contains non-positive prices, since a ratio would be meaningless.
            if (lo == Double.MAX_VALUE || lo <= 0 || hi <= 0) continue;
            // For example, a window low of 100 and an end price of 105 give 0.05, while a window
            // high of 110 gives a down value of about -0.045.
            double up   = end[1] / lo - 1.0;
            double down = end[1] / hi - 1.0;
            if (up > bestUp) { bestUp = up; bestLow = lo; }
            if (down < bestDown) { bestDown = down; bestHigh = hi; }
        }
        boolean matchUp   = !"down".equals(direction) && bestUp >= minPct;
        boolean matchDown = !"up".equals(direction)   && -bestDown >= minPct;
        // When both directions qualify, the larger magnitude wins, and a tie goes to the rise.
        if (matchUp && matchDown)  return bestUp >= -bestDown ? new double[]{bestUp, bestLow} : new double[]{bestDown, bestHigh};
        if (matchUp)   return new double[]{bestUp,   bestLow};
        if (matchDown) return new double[]{bestDown, bestHigh};
        return null;
    }

    /** Итоговая серия = baseInv + Σ(w[i] × series[i]) на объединённой сетке моментов;
     *  значение ffill по каждой серии, если у неё в этот момент нет замеров. */
    public static List<double[]> sum(double baseInv, List<List<double[]>> series, List<Double> weights) {
        // The TreeSet both removes duplicate timestamps and orders the output grid; fractional
        // milliseconds are truncated by the long cast.
        TreeSet<Long> times = new TreeSet<>();
        for (List<double[]> s : series) for (double[] p : s) times.add((long) p[0]);
        List<double[]> out = new ArrayList<>();
        if (times.isEmpty()) return out;
        // Holds one cursor per series; it only moves forward, which relies on each series being
        // sorted by time.
        int[] idx = new int[series.size()];
        for (Long t : times) {
            double v = baseInv;
            boolean all = true;
            for (int i = 0; i < series.size(); i++) {
                List<double[]> s = series.get(i);
                if (s.isEmpty()) continue;
                while (idx[i] + 1 < s.size() && s.get(idx[i] + 1)[0] <= t) idx[i]++;
                // A series that starts after t has nothing to carry forward yet, so t is left out.
                if (s.get(idx[i])[0] > t) { all = false; break; }
                // weights must have at least as many entries as series, matched by position.
                v += weights.get(i) * s.get(idx[i])[1];
            }
            if (all) out.add(new double[]{t, v});
        }
        return out;
    }
}
