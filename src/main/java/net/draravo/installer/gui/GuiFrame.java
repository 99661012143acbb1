/*
 * Owns the one window that all installer screens share. Each screen is a subclass that takes over
 * that window in init: it sets the title and size, keeps the window centred on where it was
 * before, and clears every existing component. Because of that clearing, subclasses must call
 * super.init first and add their own components afterwards. Each screen keeps a link to the
 * previous screen so back buttons can return to it.
 */
package net.draravo.installer.gui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;

import javax.swing.JFrame;

import net.draravo.installer.LabyModInstaller;

public abstract class GuiFrame {

  private static final JFrame FRAME = new JFrame();

  static {
    FRAME.setIconImage(Toolkit.getDefaultToolkit()
        .getImage(GuiFrame.class.getResource("/assets/icons/default_icon.png")));
    FRAME.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    FRAME.setResizable(false);
    FRAME.getContentPane().setLayout(null);
  }

  public static JFrame getFrame() {
    return FRAME;
  }

  protected GuiFrame lastFrame;

  public GuiFrame(GuiFrame lastFrame) {
    this.lastFrame = lastFrame;
  }

  public void init(boolean centerFrame) {
    // Window title
    FRAME.setTitle("LabyMod - " + this.getWindowTitle());

    // Window size
    Dimension dimension = this.getSize();
    Dimension preDimension = FRAME.getSize();
    Point prePoint = FRAME.getLocation();

    FRAME.setSize(dimension);

    // Keeps the old centre point. Example: old window at (100,100), size 554x381, new size 350x135
    // gives x = 100+277-175 = 202 and y = 100+190.5-67.5 = 223.
    FRAME.setLocation((int) (prePoint.getX() + preDimension.getWidth() / 2 - dimension.getWidth() / 2),
        (int) (prePoint.getY() + preDimension.getHeight() / 2 - dimension.getHeight() / 2));

    if (centerFrame) {
      FRAME.setLocationRelativeTo(null);
    }

    // Runs last so that every component of the previous screen is gone before the subclass adds
    // its own.
    FRAME.getContentPane().removeAll();
  }

  public abstract String getWindowTitle();

  public Dimension getSize() {
    return new Dimension(554, 381);
  }

  public Container getContentPane() {
    return FRAME.getContentPane();
  }

  public void openFrame(boolean centerFrame) {
    this.init(centerFrame);
    FRAME.repaint();
    FRAME.setVisible(true);
  }

  public void refresh(GuiFrame currentFrame) {
    LabyModInstaller.getInstance().displayFrame(currentFrame);
  }
}
