/*
 * A Processing sketch that draws a module panel with four draggable knobs, two LEDs and a
 * scrolling graph, and plays Minim sine oscillators whose pitch follows that graph. Each frame,
 * draw() first smooths the mouse. It then draws the panel, LEDs, knobs and percentages. Next it
 * runs randomOps(), which feeds a sine-shaped input point into an OutputGraph, sets LED brightness
 * and draws the graph. Finally sound() retunes the oscillators from the graph's newest output
 * point. Pressing the mouse selects a knob with hitTest, and dragging writes a rotation step that
 * drawPots() applies on the next frame. Knob 0 scales the output trace and knob 1 offsets it.
 */
import ddf.minim.AudioOutput;
import ddf.minim.Minim;
import ddf.minim.signals.SineWave;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PShape;
import processing.core.PVector;

/*

 This sketch is just for behaviour modeling and demonstration purposes 
 DOES NOT SIMULATE ACTUAL FUNCTIONS  
 
 */


public class addac203 extends PApplet { 


// minim audio library
Minim minim;
//minim needs an audio "AudioOutput" object which you define with the name "out"
AudioOutput out;
//then you design as many oscillators as you need. 
// minim offer loads of different types oscillators, sine, sawtooth, triangle, square, etc
SineWave sine;
SineWave sine2;
SineWave sine3;
SineWave sine4;
SineWave sine5;


/**
 * Cleared by the first drawPots() call, after it has centred knob 1.
 */
boolean STARTUP = true;
PShape panel;

/**
 * Number of knobs that checkPots, drawPots and drawPercentages loop over; setup() only fills
 * indices 0 to 3 of the knob arrays.
 */
int potsNum = 4;
int switchesNum = 0;
int ledsNum = 4;
PVector l1;
PVector l2;
PVector l3;
PVector l4;
PVector l5;
PVector l6;
PVector l7;
PVector l8;
PVector l9;
PVector l10;
PVector l11;
PVector l12;
PVector l13;

PVector mouseVector;
PVector oldMouseVector;
PVector mouseSpeedVector;

/**
 * Alpha values from 0 to 255; randomOps() writes entries 0 and 1, and drawLeds() reads entries 0
 * to 3.
 */
float ledsBright[] = { 
  0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
};
boolean ledsGate[] = new boolean[3];
int gatesThresh = 0;

PShape switchesS[] = new PShape[8];
PVector svs[] = new PVector[8];
boolean switches[] = { 
  true, true, true, true, true, true, true, true
};

PShape exclamationsS[] = new PShape[8];

/**
 * Upper limit of a knob's accumulated rotation in radians; potsRotation stays between 0 and this
 * value, which maps to 0 to 100 percent.
 */
float potDiv = 4.712389f;

PShape potsS[] = new PShape[5];
PVector pvs[] = new PVector[5];
float pots[] = { 
  0, 0, 0, 0, 0
};
/**
 * Accumulated angle of each knob, while pots holds a pending step that mouseDragged() writes and
 * drawPots() clears.
 */
float potsRotation[] = { 
  0, 0, 0, 0, 0
};
boolean isPotActive = false;
int potActive = 0;
/**
 * Entry 0 scales the output trace in OutputGraph.draw(), entry 1 offsets it, and drawModesText()
 * reads entry 0 for its hints.
 */
int potsPercentage[] = new int[5];

PVector ppvs[] = new PVector[5];

int ledRadius = 12;
int knobRadius = 60;
int swRadius = 30;
int rectWidth = 158;
int rectHeight = 400;
/**
 * Only entry 0 is set; it is the graph's top-left corner.
 */
PVector rectsvs[] = new PVector[3];

//fonting
PFont font24;
PFont font12;
PFont font14;
PFont folio10;

int buttons = 13;
int Time1;
int timeRnd = 1000;
int timing = 0;
float brownVal;
float TIMEdel;
float threshold;

float rndY;
float oldRndY;
int noteInterval = 1111;
int num = 2000;
int range = 3;
int inc = 1;
int diam = 3;
float Y1;
float Y2;
float Y3;
float Y4;
float oldyY2 = 0;
float YY2;
float oldY1;
float oldY2;
float oldY3;
float oldY4;
float ay[] = new float[num];
float ay2[] = new float[num];

OutputGraph out1;
OutputGraph out2;

/**
 * Opens a stereo line out and adds four sine oscillators, with portamento smoothing the frequency
 * changes that sound() makes. It also loads fonts and SVG assets from the data folder and places
 * the knobs, percentage rows and LEDs.
 */
public void setup() {
size(330, 780);
smooth();
shapeMode(CENTER);

out1 = new OutputGraph();
out2 = new OutputGraph();
// get a stereo line out from Minim
minim = new Minim(this);
out = minim.getLineOut(Minim.STEREO);
// we create our SineWave objects, which are generators we can use to synthesize waveforms. 
// parameters: frequency, amplitude and the sample rate of the line out
sine = new SineWave(440, 0.10f, out.sampleRate());
sine2 = new SineWave(441, 0.10f, out.sampleRate());
sine3 = new SineWave(442, 0.10f, out.sampleRate());
// Quieter than the other three; sound() tunes it from the input Y1 rather than from the graph
// output.
sine4 = new SineWave(442, 0.015f, out.sampleRate());

//portamento is smooth tansitioning between sample frequencies
sine.portamento(100);
sine2.portamento(100);
sine3.portamento(100);
sine4.portamento(100);

// tells the out object which signal we wish to have synthesized
out.addSignal(sine);
out.addSignal(sine2);
out.addSignal(sine3);
out.addSignal(sine4);

font24 = loadFont("DINbold24.vlw");
font12 = loadFont("DINbold12.vlw");
font14 = loadFont("DIN14.vlw");
folio10 = loadFont("Folio10.vlw");

//parameters for menu text font style and size
textFont(font24, 24);
textSize(24);
textAlign(RIGHT);
//SVG assets are located within data folder
panel = loadShape("addac203.svg");

potsS[0] = loadShape("knob.svg");
potsS[1] = loadShape("knob.svg");
potsS[2] = loadShape("knob.svg");
potsS[3] = loadShape("knob.svg");

pvs[0] = new PVector(85, 118);
pvs[1] = new PVector(85, 190);
pvs[2] = new PVector(85, 257);
pvs[3] = new PVector(85, 329);

//percentage rect for the modes
ppvs[0] = new PVector(85+79, 512);
ppvs[1] = new PVector(85+79, 512+25);
ppvs[2] = new PVector(85+79, 512+50);
ppvs[3] = new PVector(85+79, 512+50+24);

rectsvs[0] = new PVector(85+53, 55);

l1= new PVector(69+47, 145);
l2= new PVector(69+47, 163);
l3= new PVector(69+47, 145+139);
l4= new PVector(69+47, 163+139);

// Both vectors start at the current mouse position, so the first speed computed is near zero.
mouseVector = new PVector(mouseX, mouseY);
oldMouseVector = new PVector(mouseX, mouseY);
mouseSpeedVector = new PVector(0, 0);

}

//EVENT LISTENERS AND METHODS 
//stop the minim objects on exit
public void stop() {
// always close Minim audio classes when you finish with them
out.close();
// always stop Minim before exiting
minim.stop();
super.stop();
}

//CLASSES
class OutputGraph {
int trails = 140;
int eDiam = 2;
/**
 * Integer column that advances by inc per call and wraps to 0 after rectWidth; x trails it by one
 * call.
 */
int X = 0;
float x = -eDiam;
float y;
/**
 * Never wraps, so randomOps() can use it as a steadily growing phase.
 */
float absX;
int inc = 1;

ArrayList trailPositions = new ArrayList();
ArrayList trailPositionsX = new ArrayList();
ArrayList trailPositionsY = new ArrayList();
float outputY;

/**
 * Each call stores the previous x with the new y, then moves x to the new column. On the first
 * call the point lands at x = -2 and X becomes 1.
 */
public void calcs(float y) {
X=X+inc;
absX = absX + inc;
if (X>rectWidth) {
X=0;
}

for (int trails1 = trails; trails1 < trailPositionsX.size(); trails1++) {
trailPositionsX.remove(0);
trailPositionsY.remove(0);
}
this.y = y;
// Keeps the lists at no more than trails points, first in first out: below the cap it appends; at
// the cap it drops the oldest point and appends.
if (trailPositionsX.size() < trails) {
trailPositionsX.add(new Float(x));
trailPositionsY.add(new Float(this.y));
}
else {
trailPositionsX.remove(0);
trailPositionsY.remove(0);
trailPositionsX.add(new Float(x));
trailPositionsY.add(new Float(this.y));
}
x=X;
if (x>rectWidth+eDiam) {
x=-eDiam;
}
}

/**
 * Alpha rises from 0 for the oldest point to nearly 255 for the newest. With rectHeight 400 the
 * output is 200 + (py - 100)(1 - p0/100) + 100 + 100(1 - p1/50). At p0 = 0 and p1 = 50 this gives
 * py + 200, a copy of the input. At p0 = 100 it gives a flat line at 300, the lower 0v line.
 */
public void draw() {

drawOutputs();

int size1 = trailPositionsX.size(); 
for (int i = 0; i < size1; i++) {
float alpha = i*(255.0f/trailPositionsX.size());
float px = ((Float)trailPositionsX.get(i)).floatValue();
float py = ((Float)trailPositionsY.get(i)).floatValue();
fill(255, 0, 0, alpha);
stroke(255, 0, 0, alpha);
ellipse(px, py, eDiam, eDiam);
outputY = py - rectHeight/4;
outputY = rectHeight/2 + outputY*(1-potsPercentage[0]/100.0f);
float offset = rectHeight/4 + rectHeight/4*(1-potsPercentage[1]/50.0f);
outputY += offset;
// This clips to the output half of the graph. outputY ends up holding the newest point, which sound()
// and randomOps() read.
outputY = constrain(outputY, rectHeight/2, rectHeight);
ellipse(px, outputY, eDiam, eDiam);
}

//add rects to mask lines going off the rect
fill(255);
noStroke();
rect(-10, 0, 10, rectHeight);
rect(rectWidth+1, 0, 100, rectHeight);

}

/**
 * Draws the frame relative to the current origin, which randomOps() has already translated. Inside
 * this class it takes precedence over the sketch's method of the same name. Its loop runs once.
 */
public void drawOutputs() {

stroke(0);
textFont(font12, 12);
textSize(12);

for (int rects=0; rects<1; rects++) {

fill(255);
rect(0, 0, rectWidth, rectHeight+3);

fill(0);
textAlign(LEFT);
text("INPUT 1", 0, -5);
text("OUTPUT 1", 0, rectHeight+15);
fill(200);
// Each half is labelled +10v at its top, 0v at its quarter line and -10v at its bottom edge.
text("0v", 5, rectHeight/4-5);
text("0v", 5, rectHeight/4*3-5);

text("-10v", 5, rectHeight/2-5);
text("-10v", 5, rectHeight-5);

text("+10v", 5, +15);
text("+10v", 5, rectHeight/2+15);

textAlign(RIGHT);
}


stroke(0);
line(0, rectHeight/2, rectWidth, rectHeight/2);

stroke(200);

line(0, rectHeight/4, rectWidth, rectHeight/4);
line(0, rectHeight/4*3, rectWidth, rectHeight/4*3);

}
}



/**
 * A press within 32 pixels of a knob centre selects it (radii 31 + 1); if several knobs match, the
 * last one wins.
 */
public void checkPots() {

for (int i=0; i<potsNum; i++) {
if (hitTest(pvs[i], new PVector(mouseX, mouseY), knobRadius/2+1, 1) == true) {
println("pot:"+i);
isPotActive = true;
potActive = i;
}
}
}

/**
 * Divides the centre distance by the summed radii. For example, a distance of 20 with radii 31 and
 * 1 gives 0.625, which is below 1 and counts as a hit.
 */
public boolean hitTest(PVector v1, PVector v2, float radius1, float radius2) {
boolean result = false;
if ((sqrt(sq(v1.x-v2.x)+sq(v1.y-v2.y))/(radius1+radius2)) < 1) {
result = true;
}
return result;
}

/**
 * Maps the output's lower half, 200 to 400, onto 1760 down to 55 Hz, so a higher trace gives a
 * higher pitch; for example, outputY 300 gives 907.5 Hz. The fourth oscillator follows the input
 * Y1 over 0 to 200, mapped onto 3520 down to 110 Hz.
 */
public void sound () {

float env = map(out1.outputY, rectHeight/2, rectHeight, 1760, 55);
float env4 = map(Y1, 0, rectHeight/2, 3520, 110);
sine.setFreq(env); 
sine2.setFreq(env+1); 
sine3.setFreq(env-4); 
sine4.setFreq(env4-5); 
}

/**
 * Reloads an SVG for every switch on every call; the first three switches use the left and right
 * shapes, the rest the up and down shapes.
 */
public void drawSwitches() {

for (int i=0; i<switchesNum; i++) {

if (i<3) {
if (switches[i] == true) {
switchesS[i] = loadShape("switchR.svg");
}
else {
switchesS[i] = loadShape("switchL.svg");
}
shape(switchesS[i], svs[i].x, svs[i].y);
}

else {
if (switches[i] == true) {
switchesS[i] = loadShape("switchU.svg");
}
else {
switchesS[i] = loadShape("switchD.svg");
}
shape(switchesS[i], svs[i].x, svs[i].y);
}
}
}

/**
 * A pending step is applied only if the new angle stays strictly inside 0 to potDiv; otherwise it
 * is discarded. The int cast truncates the percentage, so half of potDiv gives 50.
 */
public void drawPots() {


for (int i=0; i<potsNum; i++) {

shape(potsS[i], pvs[i].x, pvs[i].y);

if (pots[i] != 0) {
if (potsRotation[i]+pots[i] > 0 && potsRotation[i]+pots[i] < potDiv) {
potsRotation[i] += pots[i];
potsS[i].rotate(pots[i]);
potsRotation[i] = constrain(potsRotation[i], 0, potDiv); 
pots[i] = 0;
potsPercentage[i] = (int) map(potsRotation[i], 0, potDiv, 0, 100);
}
else {
pots[i] = 0;
}
}
}

// Runs once to put knob 1 at 50 percent. At that setting the offset is exactly rectHeight/4, which
// cancels the -rectHeight/4 in the output formula.
if (STARTUP == true) {
potsRotation[1] = potDiv/2.0f;
potsS[1].rotate(potDiv/2.0f);
potsPercentage[1] = 50;
STARTUP = false;
}
}

public void drawPercentages() {

fill(0);
noStroke();

//PERCENTAGES
textFont(font12, 12);
textSize(12);
for (int i=0; i<potsNum; i++) {
noFill();
stroke(0);
rect(rectsvs[0].x, ppvs[i].y-13, 30, 17);
fill(0);
textAlign(RIGHT);
text (potsPercentage[i]+"%", ppvs[i].x, ppvs[i].y);
}

//parms list
textAlign(LEFT);
text("MESSAGE BOX", 85-45, 620);
//menuList--
text("VOLTAGE MAXIMUM", ppvs[0].x+15, ppvs[0].y);
text("VOLTAGE MINIMUM", ppvs[1].x+15, ppvs[1].y);
text("FREQUENCY MAXIMUM", ppvs[2].x+15, ppvs[2].y);
text("FREQUENCY MINIMUM", ppvs[3].x+15, ppvs[3].y);
textAlign(RIGHT);

noFill();
stroke(0);
rect(85-45, 626, rectsvs[0].x+rectWidth-85+45, 140); 


}

/**
 * Each LED is painted solid black and then red at its ledsBright alpha, so alpha 0 shows a dark
 * LED.
 */
public void drawLeds() {

stroke(0);

fill(0, 255);
ellipse(l1.x, l1.y, ledRadius, ledRadius);

fill(255, 0, 0, ledsBright[0]);
ellipse(l1.x, l1.y, ledRadius, ledRadius);


fill(0, 255);
ellipse(l2.x, l2.y, ledRadius, ledRadius);

fill(255, 0, 0, ledsBright[1]);
ellipse(l2.x, l2.y, ledRadius, ledRadius);


fill(0, 255);
ellipse(l3.x, l3.y, ledRadius, ledRadius);

fill(255, 0, 0, ledsBright[2]);
ellipse(l3.x, l3.y, ledRadius, ledRadius);


fill(0, 255);
ellipse(l4.x, l4.y, ledRadius, ledRadius);

fill(255, 0, 0, ledsBright[3]);
ellipse(l4.x, l4.y, ledRadius, ledRadius);

}



/**
 * Draws the same frame as OutputGraph.drawOutputs but in absolute coordinates, offset by
 * rectsvs[0] rather than by a translated origin.
 */
public void drawOutputs() {

stroke(0);
textFont(font12, 12);
textSize(12);

for (int rects=0; rects<1; rects++) {

fill(255);
rect(rectsvs[rects].x, rectsvs[rects].y-2, rectWidth, rectHeight+3);

fill(0);
textAlign(LEFT);
text("INPUT 1", rectsvs[rects].x, rectsvs[rects].y-5);
text("OUTPUT 1", rectsvs[rects].x, rectsvs[rects].y+rectHeight+15);
fill(200);
text("0v", rectsvs[0].x+5, rectsvs[0].y+rectHeight/4-5);
text("0v", rectsvs[0].x+5, rectsvs[0].y+rectHeight/4*3-5);

text("-10v", rectsvs[0].x+5, rectsvs[0].y+rectHeight/2-5);
text("-10v", rectsvs[0].x+5, rectsvs[0].y+rectHeight-5);

text("+10v", rectsvs[0].x+5, rectsvs[0].y+15);
text("+10v", rectsvs[0].x+5, rectsvs[0].y+rectHeight/2+15);

textAlign(RIGHT);
}


stroke(0);
line(rectsvs[0].x, rectsvs[0].y+rectHeight/2, rectsvs[0].x+rectWidth, rectsvs[0].y+rectHeight/2);

stroke(200);
line(rectsvs[0].x, rectsvs[0].y+rectHeight/4, rectsvs[0].x+rectWidth, rectsvs[0].y+rectHeight/4);
line(rectsvs[0].x, rectsvs[0].y+rectHeight/4*3, rectsvs[0].x+rectWidth, rectsvs[0].y+rectHeight/4*3);

}


public void drawModesText() {

// Local and fixed at 0, so the first branch always runs.
int modeMenu = 0;

noStroke();


//TEXT
textFont(font12, 12);
textSize(12);

if (modeMenu == 0) {

fill(0, 235);
textAlign(LEFT);

text("ADDAC203 CV MAPPING DEMO", 50, 644);
text("FOR DEMO PURPOSES ONLY OUTPUT 1 IS WORKING", 50, 668);

text("MOVE KNOBS BY DRAGGING THEM", 50, 719);
fill(255, 0, 0, 205);
if (potsPercentage[0] < 20) {
text("HINT: TRY INCREASING THE ATTENUATOR KNOB", 50, 741);
}
else if (potsPercentage[0] > 80) {
text("HINT: TRY DECREASING THE ATTENUATOR KNOB", 50, 741);
}
}
}


/**
 * mouseUpdate runs first so that drag speed is current. drawLeds runs before randomOps, so the
 * LEDs show the brightness set in the previous frame. randomOps must run before sound so the
 * oscillators follow this frame's outputY.
 */
public void draw() {



background(255);

mouseUpdate();



shape(panel, 34, 300);

drawLeds();

drawPots();
drawPercentages();
randomOps();


drawModesText();

sound();
}

public void mouseReleased() {
isPotActive = false;
potActive = 0;
}

public void mouseDragged() {
if (isPotActive == true) {
// A smoothed speed of 0 to 100 pixels per frame maps to 0 to potDiv, and only upward motion gives
// a positive step. For example, 10 pixels up gives 0.1 × potDiv.
pots[potActive] = map(mouseSpeedVector.y, 0, 100, 0, potDiv);
}
}

public void mousePressed() {
checkPots();
}

/**
 * The y value is low-pass filtered with weights of 0.9 and 0.1, while x is raw. For example, an
 * old y of 100 with the mouse at 200 gives 110, a speed.y of -10, meaning downward motion.
 */
public void mouseUpdate() {

oldMouseVector.x= mouseVector.x;
mouseVector.x= mouseX; 
mouseVector.y = (oldMouseVector.y*0.9f)+(mouseY*0.1f);


mouseSpeedVector.x = mouseVector.x-oldMouseVector.x;
mouseSpeedVector.y = oldMouseVector.y-mouseVector.y;

oldMouseVector.y = mouseVector.y;
}

/**
 * Y1 is a sine of absX/17, about one cycle every 107 calls, mapped to 0 to 200 and inverted so
 * that positive values sit near the top.
 */
public void randomOps() {

pushMatrix();
translate(rectsvs[0].x, rectsvs[0].y);
float absoluteX=out1.absX;
Y1= map(sin(absoluteX/17), -1, 1, 0, rectHeight/2);
Y1 = rectHeight/2 - Y1;

out1.calcs(Y1);

// calcs() doesn't touch outputY, so this reads the value from the previous frame's draw().
println(rectHeight/4*3-out1.outputY);
// Positive when the output lies above the 0v line at 300; a distance of rectHeight/4, 100 pixels,
// gives full brightness 255 on LED 0, or on LED 1 when it lies below.
float val = rectHeight/4*3-out1.outputY;
if (val>0) {

ledsBright[0] = constrain(map(val, 0, rectHeight/4, 0, 255), 0, 255);
ledsBright[1] = 0 ;
}
else if (val<0) {
val*= -1;
ledsBright[0] = 0 ;
ledsBright[1] = constrain(map(val, 0, rectHeight/4, 0, 255), 0, 255);
}
else {
ledsBright[0] = 0;
ledsBright[1] = 0;
}
out1.draw();
popMatrix();
}

/**
 * Normalising constant used by gauss().
 */
float SQRT2PI = sqrt(TWO_PI);


/**
 * Zero-mean normal density; gauss(0, 1) is about 0.3989.
 */
public float gauss(float x, float sigma) {
return exp(-(x*x)/(2*sigma*sigma)) / (sigma*SQRT2PI);
} 

/**
 * Population deviation, divided by count rather than count - 1; a count of 0 makes the mean 0/0,
 * which is NaN.
 */
public float stddev( float[] data, int count) {
float total = 0;
float sum = 0;
for (int i = 0; i < count; i++) {
total += data[i];
}

float mean = total / count;
println("mean is " + nf(mean, 1, 4));

float stddev = 0;
for (int i = 0; i < count; i++) {
stddev += pow(data[i]-mean, 2);
}
stddev /= count;
return sqrt(stddev);
}

/**
 * Draws pairs until they fall inside the unit circle, then returns one standard normal value built
 * from u.
 */
public float randomNormal() {
// using Marsaglia polar method
float u=1, v=1, s=2;
while(s >= 1) {
u = random(-1, 1); // u and v are from uniform distribution in [-1, 1]
v = random(-1, 1);
s = u*u + v*v;
}
return u * sqrt(-2*log(s)/s);
}


/**
 * Shifts the whole history left by one on each call, then adds a uniform step of up to ±speed to
 * the newest entry and clamps it to 0 to rectHeight.
 */
public float brownian(int speed) {

for (int i=1; i<num; i++) {
ay[i-1] = ay[i];
}
ay[num-1] += random(-speed, speed);
ay[num-1] = constrain(ay[num-1], 0, rectHeight);
return ay[num-1];
}

/**
 * The same walk on its own array but without clamping, so it can drift without limit.
 */
public float brownianNoConstrain(int speed) {

for (int i=1; i<num; i++) {
ay2[i-1] = ay2[i];
}
ay2[num-1] += random(-speed, speed);
return ay2[num-1];
}

/**
 * Launches the sketch by class name with a white background.
 */
static public void main(String args[]) {
PApplet.main(new String[] {"--bgcolor=#FFFFFF", "addac203" });
}
}
