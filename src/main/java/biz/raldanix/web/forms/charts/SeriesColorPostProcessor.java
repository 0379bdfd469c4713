/*
 * Cewolf post-processor for category charts. It makes the plot translucent, colours each series
 * from the colors map, and, on vertical plots, rotates category labels and places positive item
 * labels above the bars in 7 pt Verdana.
 */
package biz.raldanix.web.forms.charts;

import de.laures.cewolf.ChartPostProcessor;

import java.awt.Color;
import java.awt.Font;
import java.util.Map;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.ui.TextAnchor;

public class SeriesColorPostProcessor implements ChartPostProcessor {

	public SeriesColorPostProcessor() {
		super();
	}

	public void processChart(Object chart, Map colors) {
        CategoryPlot plot = ((JFreeChart) chart).getCategoryPlot();
        plot.setForegroundAlpha(0.5f);
        CategoryItemRenderer renderer = plot.getRenderer();
        // Keys must run from "0" to size-1, e.g. {"0": "#FF0000", "1": "#00FF00"} paints series 0
        // red and series 1 green; Color.decode parses each value.
        for(int r=0; r < colors.size(); r++) {
            renderer.setSeriesPaint(r, Color.decode( (String) colors.get(String.valueOf(r))));
        }
        
        if (plot.getOrientation().equals(PlotOrientation.VERTICAL)) {
	        // Category labels are rotated upward by π/6 (30°) so long labels do not overlap.
	        plot.getDomainAxis().setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI/6.0));
	        renderer.setItemLabelFont(new Font("Verdana", Font.PLAIN, 7)); 
	        renderer.setPositiveItemLabelPosition(
	        		new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER ) );
        }
	}

}
