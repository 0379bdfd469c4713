/*
 * JasperReports chart customizer for a 3D pie plot. It sets transparency, depth and start angle,
 * labels each section as "key: percentage", gives the first eleven sections colours from a fixed
 * palette, and pulls out the largest slice and the smallest positive slice.
 */
package biz.raldanix.web.forms.charts;

import java.awt.Color;
import java.awt.Font;
import java.io.Serializable;

import net.sf.jasperreports.engine.JRChart;
import net.sf.jasperreports.engine.JRChartCustomizer;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.PiePlot3D;

public class JRPieChartCustomizer3D implements JRChartCustomizer, Serializable {

	
	private static final long serialVersionUID = -1341925236022992505L;

	public void customize(JFreeChart chart, JRChart jasperChart) {
		PiePlot3D plot3D = (PiePlot3D) chart.getPlot();

		plot3D.setForegroundAlpha(0.55f);
		plot3D.setDepthFactor(0.2D);
		plot3D.setStartAngle(195D);

		Color[] gridPaints = { Color.decode("#4169e1"), Color.decode("#d2691e"),
				Color.decode("#7fffd4"), Color.decode("#ff8c00"), Color.decode("#e0ffff"),
				Color.decode("#ffd700"), Color.decode("#adff2f"), Color.decode("#ee82ee"),
				Color.decode("#f0e68c"), Color.decode("#ff69b4"), Color.decode("#9932cc") };

		// In StandardPieSectionLabelGenerator, {0} is the section key and {2} its percentage.
		plot3D.setLabelGenerator(new StandardPieSectionLabelGenerator("{0}: {2}"));
		plot3D.setLabelFont(new Font("Verdana", Font.PLAIN, 7));
		// A null stroke draws label boxes without an outline.
		plot3D.setLabelOutlineStroke(null);

		int itemCount = plot3D.getDataset().getItemCount();
		// The minimum starts at +∞ and only positive values qualify; the maximum starts at 0, so
		// only a value above 0 can become the maximum. When no value is positive, nothing is
		// exploded.
		Number minValue = new Double(Double.POSITIVE_INFINITY); Comparable minValueKey = null;
		Number maxValue = new Double(0); Comparable maxValueKey = null; 
		for (int i = 0; i < itemCount; i++) {
			// Sections past the eleventh keep the plot's default paint.
			if(i < gridPaints.length) {
				plot3D.setSectionPaint(plot3D.getDataset().getKey(i), gridPaints[i]);
			}
			Number value = plot3D.getDataset().getValue(i);
			if(maxValue.doubleValue() < value.doubleValue()) {
				maxValue = value;
				maxValueKey = plot3D.getDataset().getKey(i);
			}
			if(value.doubleValue() > 0 && minValue.doubleValue() > value.doubleValue()) {
				minValue = value;
				minValueKey = plot3D.getDataset().getKey(i);
			}
		}
		// For values 5, 0, 12, 3, slice 12 is pulled out by 0.25 and slice 3 by 0.35. With a
		// single positive slice, both keys match and the later call leaves 0.35.
		if(maxValueKey!=null) plot3D.setExplodePercent(maxValueKey, 0.25D);
		if (minValueKey!=null) plot3D.setExplodePercent(minValueKey, 0.35D);
		
	}
}
