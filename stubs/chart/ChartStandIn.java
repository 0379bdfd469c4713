/*
 * Stand-in for the Google Chart image server (chart?cht=...&chl=...&chd=s:...), which the HR home
 * page's charts are sent to (setting hr.chart.url of resources.StaticResources, pointed at this
 * program). It receives the chart request and answers a plain PNG listing the chart's title and
 * labels.
 */
package chart;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ChartStandIn extends HttpServlet {

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String title = request.getParameter("chtt");
		String labels = request.getParameter("chl");
		String[] lines = labels == null ? new String[0] : labels.split("\\|");
		BufferedImage image = new BufferedImage(300, 20 * (lines.length + 1) + 10, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.BLACK);
		g.drawString(title == null ? "" : title, 5, 20);
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], 15, 20 * (i + 2));
		}
		g.dispose();
		response.setContentType("image/png");
		ImageIO.write(image, "png", response.getOutputStream());
	}
}
