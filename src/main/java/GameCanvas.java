/*
 * Steps through the wave table one enemy per frame and draws how many of each enemy type in the
 * current row are out. A background loop calls frame() and then repaint() every 100 ms for as long
 * as CMidlet.instance is set. frame() and paint() both lock the canvas, so group, row and out are
 * always read together. Hiding the canvas sets paused, which stops frame() but not repainting.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable, CommandListener {

	// the current group and row of WaveData.waves, and how many of its enemies are out
	int group;
	int row;
	int out;
	boolean paused;
	Command exitCommand = new Command("Exit", Command.EXIT, 1);

	public GameCanvas()
	{
		addCommand(exitCommand);
		setCommandListener(this);
	}

	public void run()
	{
		// The loop ends once CMidlet.instance is null, as after exit.
		while (CMidlet.instance != null) {
			if (!paused) {
				frame();
			}
			repaint();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {}
		}
	}

	// sends out one more enemy of the current wave, or moves on to the next row once all are out
	synchronized void frame()
	{
		short[][][] rows = WaveData.waves[group];
		int size = 0;
		for (int i = 0; i < rows[row].length; i++) {
			size += rows[row][i][1];
		}
		// out counts up to size inclusive, so a 16-enemy row takes 17 frames (16 sends and one to
		// advance), and an empty row takes one frame.
		if (out < size) {
			out++;
		} else if (row + 1 < rows.length) {
			row++;
			out = 0;
		} else if (group + 1 < WaveData.waves.length) {
			group++;
			row = 0;
			out = 0;
		}
	}

	protected synchronized void paint(Graphics g)
	{
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0x000000);
		int line = Font.getDefaultFont().getHeight();
		g.drawString("Group " + (group + 1) + "  Row " + (row + 1), 2, 2, Graphics.TOP | Graphics.LEFT);
		// enemies go out pair by pair, the first pair's count first
		short[][] wave = WaveData.waves[group][row];
		int left = out;
		for (int i = 0; i < wave.length; i++) {
			// With pairs {0, 13}, {1, 3} and out 14, the lines read 13/13 and 1/3.
			int n = Math.min(left, wave[i][1]);
			left -= n;
			g.drawString("Type " + wave[i][0] + ": " + n + "/" + wave[i][1], 2, 2 + (i + 1) * line, Graphics.TOP | Graphics.LEFT);
		}
	}

	protected void hideNotify()
	{
		paused = true;
	}

	protected void showNotify()
	{
		paused = false;
	}

	public void commandAction(Command c, Displayable d)
	{
		if (c == exitCommand) {
			CMidlet.exit();
		}
	}
}
