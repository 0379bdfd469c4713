/*
 * JasperReports chart customizer that restyles a 3D bar chart. It sets colours for series 0 and 1,
 * applies small Verdana fonts to the legend, domain axis and item labels, and for vertical plots
 * rotates the category labels and puts positive item labels above the bars. The renderer cast
 * requires the chart's category plot to use a BarRenderer3D.
 */
package biz.raldanix.web.forms.charts;

import java.awt.Color;
import java.awt.Font;
import java.io.Serializable;

import net.sf.jasperreports.engine.JRChart;
import net.sf.jasperreports.engine.JRChartCustomizer;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.ui.TextAnchor;

public class JRBarChartCustomizer3D implements JRChartCustomizer, Serializable{

		private static final long serialVersionUID = -1341925236022992505L;

		public void customize(JFreeChart chart, JRChart jasperChart) {
			//3D BarChart
	        BarRenderer3D renderer = (BarRenderer3D)chart.getCategoryPlot().getRenderer();
	        // Only the first two series get fixed colours; any further series keep the renderer's
	        // defaults.
	        renderer.setSeriesPaint(0, Color.decode("#AAFFAA"));
	        renderer.setSeriesPaint(1, Color.decode("#FFAAAA"));
	        
	        Font labelFont = new Font("Verdana", Font.PLAIN, 7);
	        Font smallFont = new Font("Verdana", Font.PLAIN, 6);
	        
	        // Charts without a legend skip the legend font.
	        if (chart.getLegend() != null) {
	        	chart.getLegend().setItemFont(labelFont);
	        }
	        chart.getCategoryPlot().getDomainAxis().setLabelFont(labelFont);
	        chart.getCategoryPlot().getDomainAxis().setTickLabelFont(smallFont);
	        
	        // Sets the general item-label font and the per-series fonts for series 0 and 1 to 6
	        // pt.
	        renderer.setItemLabelFont(smallFont); 
	        renderer.setSeriesItemLabelFont(0, smallFont);
	        renderer.setSeriesItemLabelFont(1, smallFont);
	        
	        if (chart.getCategoryPlot().getOrientation().equals(PlotOrientation.VERTICAL)) {
		        // Rotates category labels upward by π/6 (30°) so long labels fit, then sets the
		        // item-label font back to 7 pt, replacing the 6 pt font set above.
		        chart.getCategoryPlot().getDomainAxis().setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI/6.0));
		        renderer.setItemLabelFont(new Font("Verdana", Font.PLAIN, 7)); 
		        // OUTSIDE12 with BOTTOM_CENTER puts a label's bottom edge just above the top of a
		        // positive bar.
		        renderer.setPositiveItemLabelPosition(
		        		new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER ) );
	        }
		}

}
