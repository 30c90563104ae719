/*
 * JUnit tests that run the sketch in a real window and check its knobs, graph, output scaling,
 * LEDs, voices, hints, quitting and statistics helpers. start() launches the sketch and registers
 * this class's post() as a hook, so a task handed to onSketch() runs on the sketch's thread after
 * a draw(). frames() and waitFor() make the test thread poll frameCount or a condition, with a 20
 * s limit. Tests post mouse events, write pot percentages, and read pixel copies and sound
 * objects. quit() runs after every test.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PVector;
import processing.event.MouseEvent;

/*
 Runs the sketch in its window, as main() does, under Xvfb and with the line-out stand-in.
 */
public class addac203Test {

/**
 * Stays null in tests that build addac203 directly without start(), so quit() has nothing to close
 * for them.
 */
addac203 sketch;
/**
 * Written by the test thread and read and cleared by the sketch's thread; volatile makes that
 * handoff visible across the two threads.
 */
volatile Runnable task;

// starts the sketch as main() does
public void start() {
sketch = new addac203();
// Registered before runSketch, so post() is called from the first frame on.
sketch.registerMethod("post", this);
PApplet.runSketch(new String[] {"--bgcolor=#FFFFFF", "addac203"}, sketch);
// The sketch starts counting at zero, so this returns once two frames have been drawn.
frames(2);
}

// ends the sketch as Esc and closing the window do, less the JVM's exit
@After
public void quit() {
if (sketch != null) {
// The window is disposed in every case, but the sketch only while it is not yet finished.
if (!sketch.finished) sketch.dispose();
sketch.frame.dispose();
}
}

// runs on the sketch's thread after each draw()
public void post() {
if (task != null) {
task.run();
// Cleared only after run() returns, so onSketch() cannot return before r has finished.
task = null;
}
}

// waits up to 20 s for done
public void waitFor(BooleanSupplier done) {
long end = System.currentTimeMillis() + 20000;
while (!done.getAsBoolean()) {
// Fails the test once the deadline has passed; until then it spins, yielding the thread.
assertTrue("timed out", System.currentTimeMillis() < end);
Thread.yield();
}
}

// runs r on the sketch's thread after a draw() and waits for it
public void onSketch(Runnable r) {
// Only one task is held at a time, so calls must come one after another from the test thread.
task = r;
waitFor(() -> task == null);
}

public void frames(int n) {
// The target is relative. With frameCount at 40 and n = 3, this waits until frameCount reaches 43.
int to = sketch.frameCount + n;
waitFor(() -> sketch.frameCount >= to);
}

public void mouse(int action, int x, int y) {
// The event is queued for the sketch's thread; waiting one frame lets it be handled before the
// next step.
sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, PApplet.LEFT, 1));
frames(1);
}

// a copy of the window's pixels, taken on the sketch's thread
public int[] shot() {
sketch.loadPixels();
// Cloned so that later frames cannot change the copy.
return sketch.pixels.clone();
}

public int[] pixels() {
// A one-element array lets the lambda hand its result back to this thread.
int[][] copy = new int[1][];
onSketch(() -> copy[0] = shot());
return copy[0];
}

public int reds(int[] pixels, int x0, int y0, int x1, int y1) {
int n = 0;
for (int x = x0; x < x1; x++) {
for (int y = y0; y < y1; y++) {
// Row stride 330 is the window width. A pixel counts when red exceeds green by more than 100:
// 0xFFFF0000 gives 255 and counts, while white gives 0 and does not.
int c = pixels[y*330+x];
if (((c >> 16) & 255) - ((c >> 8) & 255) > 100) n++;
}
}
return n;
}

public void setPots(int p0, int p1) {
sketch.potsPercentage[0] = p0;
sketch.potsPercentage[1] = p1;
// The fields are written from the test thread, and three frames give draw() time to use them.
frames(3);
}

@Test
public void startOpensTheWindowWithPot1CentredAndFourVoices() {
start();
assertEquals(330, sketch.width);
assertEquals(780, sketch.height);
assertArrayEquals(new int[] {0, 50, 0, 0, 0}, sketch.potsPercentage);
int[] p = pixels();
// an unlit LED, a read-out's box and the message box's edge
assertEquals(0xFF000000, p[284*330+116]);
assertEquals(0xFF000000, p[499*330+138]);
assertEquals(0xFF000000, p[700*330+40]);
assertEquals(4, sketch.out.signalCount());
float[] mix = sketch.out.mix.toArray();
frames(10);
// The mix buffer changes over ten frames, showing that sound is running.
assertFalse(Arrays.equals(mix, sketch.out.mix.toArray()));
}

@Test
public void draggingAKnobUpTurnsItAndDownTurnsItBack() {
start();
mouse(MouseEvent.MOVE, 85, 118);
mouse(MouseEvent.PRESS, 85, 118);
assertTrue(sketch.isPotActive);
// the sketch smooths the mouse's y for the drag, so it is let catch up
frames(60);
// Drags upward in 5 px steps, from y 118 to 23.
for (int y = 118; y > 18; y -= 5) mouse(MouseEvent.DRAG, 85, y);
frames(2);
int up = sketch.potsPercentage[0];
assertTrue(up > 10);
for (int y = 18; y < 318; y += 5) mouse(MouseEvent.DRAG, 85, y);
frames(2);
assertTrue(sketch.potsPercentage[0] < up);
mouse(MouseEvent.RELEASE, 85, 318);
assertFalse(sketch.isPotActive);
int[] was = sketch.potsPercentage.clone();
// This press lands away from every knob, so no knob becomes active and the percentages stay as
// they were.
mouse(MouseEvent.MOVE, 250, 700);
frames(60);
mouse(MouseEvent.PRESS, 250, 700);
for (int y = 700; y > 500; y -= 5) mouse(MouseEvent.DRAG, 250, y);
assertFalse(sketch.isPotActive);
assertArrayEquals(was, sketch.potsPercentage);
}

@Test
public void aPressCountsWithin32PxOfAKnobCentre() {
addac203 s = new addac203();
// Knobs sit at x 0, 100, 200 and so on, at y 100. (231, 100) is 31 px from the third knob and
// activates it. (200, 132) is exactly 32 px away and does not.
for (int i = 0; i < s.potsNum; i++) s.pvs[i] = new PVector(100*i, 100);
s.mouseX = 231;
s.mouseY = 100;
s.checkPots();
assertTrue(s.isPotActive);
assertEquals(2, s.potActive);
s.isPotActive = false;
s.mouseX = 200;
s.mouseY = 132;
s.checkPots();
assertFalse(s.isPotActive);
}

@Test
public void aStepThatWouldLeaveTheTravelIsDroppedWhole() {
start();
// A step of 0.2 from just under potDiv, and a step of -0.2 from 0.1, would each leave the range,
// so both rotations must stay as set.
float top = sketch.potDiv-0.1f;
onSketch(() -> {
  sketch.potsRotation[0] = top;
  sketch.pots[0] = 0.2f;
  sketch.potsRotation[2] = 0.1f;
  sketch.pots[2] = -0.2f;
});
frames(2);
assertEquals(top, sketch.potsRotation[0], 0);
assertEquals(0.1f, sketch.potsRotation[2], 0);
assertEquals(0, sketch.pots[0]+sketch.pots[2], 0);
}

@Test
public void graphDrawsTheInputSineAndMirrorsItIntoTheOutputHalf() {
start();
frames(20);
float[] seen = new float[4];
int[][] p = new int[1][];
onSketch(() -> {
  seen[0] = sketch.Y1;
  seen[1] = sketch.out1.outputY;
  // absX has moved on since Y1 was taken
  seen[2] = sketch.out1.absX-1;
  seen[3] = (Float) sketch.out1.trailPositionsX.get(sketch.out1.trailPositionsX.size()-1);
  p[0] = shot();
});
// Y1 = 100 - 100·sin(x/17). For example, x = 0 gives 100.
assertEquals(100-100*PApplet.sin(seen[2]/17), seen[0], 0.01f);
assertEquals(seen[0]+200, seen[1], 0.01f);
// the newest input dot and its output dot are red
int x = 138+(int) seen[3];
assertEquals(1, reds(p[0], x, 55+(int) seen[0], x+1, 56+(int) seen[0]));
assertEquals(1, reds(p[0], x, 55+(int) seen[1], x+1, 56+(int) seen[1]));
}

@Test
public void outputIsScaledByPot0OffsetByPot1AndClipped() {
start();
setPots(99, 50);
assertEquals(300, sketch.out1.outputY, 1);
setPots(100, 25);
assertEquals(350, sketch.out1.outputY, 0);
setPots(0, 0);
float[] seen = new float[2];
// With both pots at zero, the output is Y1 + 300, capped at 400. For example, Y1 = 150 gives 400.
for (int f = 0; f < 110; f++) {
onSketch(() -> {
  seen[0] = sketch.Y1;
  seen[1] = sketch.out1.outputY;
});
assertEquals(Math.min(seen[0]+300, 400), seen[1], 0.01f);
}
}

@Test
public void ledsShowTheOutputsSign() {
start();
setPots(100, 75);
// With pot 0 at 100 and pot 1 at 75, the first LED reads 127.5. At pot 1 = 0, the second LED reads
// 255, and at 50 both LEDs are 0.
assertEquals(127.5f, sketch.ledsBright[0], 0.01f);
assertEquals(0, sketch.ledsBright[1], 0);
setPots(100, 0);
assertEquals(0, sketch.ledsBright[0], 0);
assertEquals(255, sketch.ledsBright[1], 0);
setPots(100, 50);
assertEquals(0, sketch.ledsBright[0]+sketch.ledsBright[1], 0);
}

@Test
public void voicesFollowTheOutputAndTheInput() {
start();
frames(10);
onSketch(() -> sketch.noLoop());
// outputY 200..400 maps to 1760..55 Hz, so 300 gives 907.5. Y1 0..200 maps to 3520..110. noLoop()
// keeps both fixed while the voices settle.
float out = PApplet.map(sketch.out1.outputY, 200, 400, 1760, 55);
float in = PApplet.map(sketch.Y1, 0, 200, 3520, 110);
// portamento glides each voice to its new frequency in 100 ms of sound
waitFor(() -> Math.abs(sketch.sine4.frequency()-(in-5)) <= 0.1f);
assertEquals(out, sketch.sine.frequency(), 0.1f);
assertEquals(out+1, sketch.sine2.frequency(), 0.1f);
assertEquals(out-4, sketch.sine3.frequency(), 0.1f);
assertEquals(in-5, sketch.sine4.frequency(), 0.1f);
}

@Test
public void hintsShowUnder20AndOver80Percent() {
start();
setPots(10, 50);
int[] low = pixels();
setPots(50, 50);
// The strip from y 730 to 745 has no red at 50%.
assertEquals(0, reds(pixels(), 50, 730, 330, 745));
setPots(90, 50);
int[] high = pixels();
assertTrue(reds(low, 50, 730, 330, 745) > 20);
assertTrue(reds(high, 50, 730, 330, 745) > 20);
assertFalse(Arrays.equals(Arrays.copyOfRange(low, 730*330, 745*330), Arrays.copyOfRange(high, 730*330, 745*330)));
}

@Test
public void quittingEndsTheSketchAndItsSound() throws Exception {
start();
quit();
// Frame count taken right after quitting; later, at most one more frame may be counted.
int frame = sketch.frameCount;
// the line out's last buffer may still be on its way
Thread.sleep(200);
float[] mix = sketch.out.mix.toArray();
Thread.sleep(300);
assertArrayEquals(mix, sketch.out.mix.toArray(), 0);
assertTrue(sketch.frameCount <= frame+1);
}

@Test
public void statisticsHelpers() {
addac203 s = new addac203();
s.randomSeed(1);
// Mean 5, squared deviations summing to 32, and 32/8 = 4 give a standard deviation of 2.
assertEquals(2, s.stddev(new float[] {2, 4, 4, 4, 5, 5, 7, 9}, 8), 0.0001f);
assertEquals(1/Math.sqrt(2*Math.PI), s.gauss(0, 1), 0.0001f);
float[] r = new float[10000];
float sum = 0;
// Ten thousand seeded draws should give a mean within 0.05 of 0 and a standard deviation within
// 0.05 of 1.
for (int i = 0; i < r.length; i++) sum += r[i] = s.randomNormal();
assertEquals(0, sum/r.length, 0.05f);
assertEquals(1, s.stddev(r, r.length), 0.05f);
}

@Test
public void brownianWalks() {
addac203 s = new addac203();
s.randomSeed(1);
float last = 0;
boolean left = false;
for (int i = 0; i < 1000; i++) {
float b = s.brownian(50);
// Each constrained step stays within 0..400 and moves at most 50 from the last one.
assertTrue(b >= 0 && b <= 400 && Math.abs(b-last) <= 50);
last = b;
float free = s.brownianNoConstrain(50);
left |= free < 0 || free > 400;
}
// With this seed, the unconstrained walk leaves 0..400 at least once in 1000 steps.
assertTrue(left);
}
}
