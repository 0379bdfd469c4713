/*
 * Cewolf post-processor that makes a 3D pie translucent, sets its depth, angle and white outline,
 * colours sections from the colors map, and labels them as "key: percentage".
 */
package biz.raldanix.web.forms.charts;

import de.laures.cewolf.ChartPostProcessor;

import java.awt.Color;
import java.util.Map;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.PiePlot3D;

public class PieSeriesColorPostProcessor implements ChartPostProcessor {

	public PieSeriesColorPostProcessor() {
		super();
	}

	public void processChart(Object chart, Map colors) {
		PiePlot3D plot = (PiePlot3D) ((JFreeChart) chart).getPlot();
		plot.setForegroundAlpha(0.5f);
		plot.setDepthFactor(0.2D);
		plot.setStartAngle(195D);
		plot.setOutlinePaint(Color.WHITE);
		// The map must hold keys "0" to "n-1" as hex colour strings; section r gets the colour
		// stored under String.valueOf(r).
		for (int r = 0; r < colors.size(); r++) {
			plot.setSectionPaint(r, Color.decode((String) colors.get(String.valueOf(r))));
		}
		plot.setLabelGenerator(new StandardPieSectionLabelGenerator("{0}: {2}"));
	}

}
