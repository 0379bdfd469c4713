/*
 * Cewolf dataset producer that fills a JFreeChart category dataset with random values for every
 * series and category pair, and also serves as the tooltip and link generator, returning the
 * series name for both. The default series and category arrays supply the labels unless the
 * two-argument constructor replaces them.
 */
package biz.raldanix.web.forms.charts;

import de.laures.cewolf.DatasetProduceException;
import de.laures.cewolf.DatasetProducer;
import de.laures.cewolf.links.CategoryItemLinkGenerator;
import de.laures.cewolf.tooltips.CategoryToolTipGenerator;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

public class ChartProducer implements DatasetProducer, CategoryToolTipGenerator,
		CategoryItemLinkGenerator, Serializable {

	private static final long serialVersionUID = -7772757816726646580L;

	protected static Log logger = LogFactory.getLog(ChartProducer.class);

	/**
	 * Series labels; the series index passed to generateToolTip and generateLink indexes into this
	 * array, so it must be within its bounds.
	 */
	protected String[] seriesNames = new String[] { "Salaries", "Boni", "Prime", "Subvention", "Charge sociales" };

	protected String[] categories = new String[] { "October", "Novembre", 
			"Décembre", "Janvier", "Février", "Mars", "Avril", "Mai", 
			"Juin", "Juillet", "Aout", "Septembre" };

	public ChartProducer() {
		super();
	}

	public ChartProducer(String[] seriesNames, String[] categories) {
		super();
		this.seriesNames = seriesNames;
		this.categories = categories;
	}

	public Object produceDataset(Map params) throws DatasetProduceException {
		logger.debug("producing data.");
		// The anonymous subclass only adds a debug log when the dataset is finalized.
		DefaultCategoryDataset data = new DefaultCategoryDataset() {
			protected void finalize() throws Throwable {
				super.finalize();
				logger.debug(this + " finalized.");
			}
		};
		for (int r = 0; r < seriesNames.length; r++) {
			// Each series is a random walk: it starts between 1000 and 1999, and each category
			// adds a step from -100 to 99. For example, a start of 1500 and a first step of +37
			// gives 1537 for the first category.
			int val = (int) (Math.random() * 1000 + 1000);
			for (int c = 0; c < categories.length; c++) {
				val = val + (int) (Math.random() * 200 - 100);
				data.addValue(val, seriesNames[r], categories[c]);
			}
		}
		return data;

	}

	public boolean hasExpired(Map arg0, Date since) {
		// Cewolf asks whether the cached dataset is stale; after 5000 ms it is regenerated, so the
		// random values change.
		return (System.currentTimeMillis() - since.getTime()) > 5000;
	}

	public String getProducerId() {
		// Fixed id shared by every instance.
		return "ChartProducer";
	}

	public String generateToolTip(CategoryDataset data, int series, int item) {
		return seriesNames[series];
	}

	public String generateLink(Object data, int series, Object category) {
		return seriesNames[series];
	}

}
