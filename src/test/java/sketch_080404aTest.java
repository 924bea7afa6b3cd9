/*
 * Plays the sketch live from JUnit, passing closures to its animation thread through a queue so
 * that test reads and writes of sketch fields happen between frames. Partie runs at most one
 * queued task before each draw and turns exit() into a flag. attend resubmits a condition each
 * frame until it holds. The last test runs the game in its own JVM to check a real exit and the
 * score image it saves.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.*;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

import processing.core.PApplet;
import processing.event.KeyEvent;

/** Runs the sketch as Processing does, in a window: needs a display (xvfb-run). */
public class sketch_080404aTest {

  /** The sketch, whose thread runs one of the test's orders before each frame; exit() only notes the end. */
  static class Partie extends sketch_080404a {
    final BlockingQueue<FutureTask<?>> ordres = new LinkedBlockingQueue<FutureTask<?>>();
    volatile boolean perdue;

    public void draw() {
      // poll never blocks, so a frame with nothing queued draws as usual; the task runs before
      // super.draw(), so that same frame sees its changes.
      FutureTask<?> ordre = ordres.poll();
      if (ordre != null) ordre.run();
      super.draw();
    }

    public void exit() {
      perdue = true;
    }

    <T> T sur(Callable<T> ordre) throws Exception {
      FutureTask<T> tache = new FutureTask<T>(ordre);
      ordres.add(tache);
      // An assertion failing inside the task comes back from get as an ExecutionException and
      // fails the test; the 10-second bound fails it if the sketch stops drawing.
      return tache.get(10, TimeUnit.SECONDS);
    }

    void attend(Callable<Boolean> condition) throws Exception {
      // Each pass waits for a frame, so the bound caps the wait near 2000 frames.
      for (int image = 0; !sur(condition); image++) assertTrue(image < 2000);
    }
  }

  Partie partie = new Partie();

  void lance() throws Exception {
    File dossier = Files.createTempDirectory("partie").toFile();
    // With a fresh temp directory as sketch path, any file the sketch writes stays out of the
    // working directory.
    PApplet.runSketch(new String[] {"--sketch-path=" + dossier, "sketch_080404a"}, partie);
  }

  @After
  public void ferme() {
    partie.dispose();
    if (partie.frame != null) partie.frame.dispose();
  }

  @Test
  public void demarre() throws Exception {
    lance();
    partie.sur(() -> {
      assertEquals(400, partie.width);
      assertEquals(400, partie.height);
      assertEquals(40, partie.limG, 0);
      assertEquals(360, partie.limD, 0);
      assertNotNull(partie.font);
      assertEquals(70, partie.classeur[0].taille, 0);
      assertEquals(0, partie.classeur[0].x, 0);
      return null;
    });
    long debut = System.nanoTime();
    int premiere = partie.sur(() -> {
      // These pixels are read after the first frame is drawn: black at (200, 300), white at x 40
      // and 360, the two values checked for limG and limD.
      assertEquals(0xFF000000, partie.get(200, 300));
      assertEquals(0xFFFFFFFF, partie.get(40, 200));
      assertEquals(0xFFFFFFFF, partie.get(360, 200));
      return partie.frameCount;
    });
    partie.attend(() -> partie.frameCount >= premiere + 20);
    // 20 frames taking over 0.8 s means more than 40 ms per frame on average, so at most about 25
    // frames per second.
    assertTrue(System.nanoTime() - debut > 800000000L);
  }

  @Test
  public void tombe() throws Exception {
    lance();
    partie.attend(() -> partie.nbClasseursAct == 3);
    partie.sur(() -> {
      sketch_080404a.Classeurs bas = partie.classeur[0], pose = partie.classeur[1], suivante = partie.classeur[2];
      assertEquals(PApplet.atan2(bas.pty[2] - bas.pty[1], bas.ptx[2] - bas.ptx[1]), pose.a, 1e-6);
      // the landed piece sinks one more pixel after it lands
      assertEquals((pose.pty[1] + pose.pty[2]) / 2, partie.solAct, 1);
      assertEquals((pose.ptx[1] + pose.ptx[2]) / 2, suivante.x, 1e-3);
      float ecart = Math.abs(suivante.cou - pose.cou);
      // Colour distance wraps at 256, so 250 and 4 are 10 apart, not 246.
      assertTrue(Math.min(ecart, 256 - ecart) <= 16);
      assertEquals(40.8, partie.limG, 1e-3);
      assertEquals(359.2, partie.limD, 1e-3);
      assertEquals(69.4, partie.lC, 1e-3);
      assertEquals(10.02, partie.vitesse, 1e-4);
      assertEquals(0, partie.transH, 0);
      return null;
    });
    partie.attend(() -> partie.nbClasseursAct == 5);
    assertTrue(partie.sur(() -> partie.transH) > 0);
    assertFalse(partie.perdue);
  }

  @Test
  public void inverse() throws Exception {
    lance();
    float[] avant = partie.sur(() -> new float[] {partie.classeur[0].gA, partie.classeur[0].gB});
    partie.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, 'a', 65));
    // The key press must swap gA and gB of classeur[0].
    partie.attend(() -> partie.classeur[0].gA == avant[1] && partie.classeur[0].gB == avant[0]);
  }

  @Test
  public void limites() throws Exception {
    lance();
    for (float x : new float[] {-150, 150}) {
      // Reset so each side is judged by its own exit() call.
      partie.perdue = false;
      partie.sur(() -> {
        sketch_080404a.Classeurs tombante = partie.classeur[partie.nbClasseursAct - 1];
        tombante.x = x;
        // The falling piece is dropped 20 pixels above solAct, at x -150 and then 150, and each
        // side must end the game.
        tombante.y = partie.solAct - 20;
        return null;
      });
      partie.attend(() -> partie.perdue);
    }
  }

  @Test
  public void perdu() throws Exception {
    File dossier = Files.createTempDirectory("perdu").toFile();
    String chemin = new File(sketch_080404a.class.getProtectionDomain().getCodeSource().getLocation().toURI())
        + File.pathSeparator + new File(PApplet.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    Process jeu = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", chemin, "sketch_080404a")
        .directory(dossier).inheritIO().start();
    // destroy only matters if the game has not ended within 10 minutes.
    boolean fini = jeu.waitFor(10, TimeUnit.MINUTES);
    jeu.destroy();
    assertTrue(fini);
    assertEquals(0, jeu.exitValue());
    BufferedImage score = ImageIO.read(new File(dossier, "score.png"));
    assertEquals(80, score.getWidth());
    assertTrue(score.getHeight() >= 80);
    boolean ecrit = false; // the piece count, written at (20, 20)
    // Any pixel with nonzero alpha in the 20 by 15 box just above and right of (20, 20) counts as
    // written.
    for (int x = 20; x < 40; x++) for (int y = 5; y < 20; y++) ecrit |= (score.getRGB(x, y) >>> 24) != 0;
    assertTrue(ecrit);
  }
}
