/*
 * Draws a progress bar on the JVM splash image from its own thread. Another thread reports
 * progress through updateProgress. The run loop raises the drawn percentage by 5 each pass toward
 * the reported value. It stops once the drawn value reaches 100, or at once if no splash screen
 * exists.
 */
package net.draravo.installer.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.SplashScreen;

public class GuiSplashScreen extends Thread {

  /**
   * Volatile because updateProgress is called from a thread other than the drawing loop.
   */
  private volatile int percent = 0;
  private double animationPercent = 0;

  @Override
  public void run() {

    while (this.animationPercent < 100) {

      if (this.animationPercent < this.percent) {
        this.animationPercent += 5;
      }

      SplashScreen splashScreen = SplashScreen.getSplashScreen();
      if (splashScreen == null) {
        // Stops if there is no splash screen, or once it has been closed.
        return;
      }

      Graphics2D g2 = splashScreen.createGraphics();
      Dimension dimension = splashScreen.getSize();

      int posY = 173;
      int sizeX = 72;
      int sizeY = 6;

      int middleX = (int) dimension.getWidth() / 2;
      int middleY = (int) dimension.getHeight() / 2;
      int sizeTotal = sizeX * 2;

      // The bar is 144 px wide. Example: at 50 % the fill is 144/100*50 = 72 px, drawn one pixel
      // inside the outline as 71 px.
      int sizePercent = (int) (sizeTotal / 100d * this.animationPercent);

      g2.setColor(Color.BLACK);
      g2.drawRect(middleX - sizeX, middleY + posY, sizeTotal, sizeY);

      g2.setColor(Color.WHITE);
      g2.fillRect(middleX - sizeX + 1, middleY + posY + 1, sizePercent - 1, sizeY - 1);

      if (splashScreen.isVisible()) {
        splashScreen.update();
      }
      g2.dispose();
    }
  }

  public void updateProgress(int percent) {
    this.percent = percent;
  }
}
