/*
 * A Processing stacking game in which blocks fall and must stay inside two side limits. Each frame
 * the newest block falls; when it reaches the current floor it takes the slope of the block below,
 * its corners are checked against limG/limD, and a new block spawns above. Blocks share one array
 * counted by nbClasseursAct, and each landing tightens solAct, the limits, the speed and the block
 * width. Any key swaps the falling block's two edge heights. On losing, the stack is drawn at
 * one-fifth scale into score.png and the sketch exits.
 */
import java.io.PrintWriter;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;

public class sketch_080404a extends PApplet {

/* ----------------------------------- */
/* PARAMETRES */
PrintWriter output;
PFont font;
int nbClasseurs;
Classeurs classeur[];
int nbClasseursAct;
PGraphics scoreI;
PGraphics scoreII;
float lC; //r?duction de la largeur du gros classeur
float solAct; //position du sol actuel
float vitesse; //vitesse de chute
float limD; 
float limG; //limites d'apparition
float transH; //translation haute
int level; //level (quoi)
float tmpCou; //couleur de la pi?ce actuelle
/* ----------------------------------- */

public void setup() {
  smooth();
  colorMode(HSB);
  frameRate(20);
  size(400, 400);
  limD = width - width/10;
  limG = width/10;
  font = loadFont("Tahoma-Bold-20.vlw");
  debutLevel();
  stroke(255);
  fill(128);
}

public void draw() {
  background(0);
  afficheLim();
  classeur[nbClasseursAct-1].tombe();
  pushMatrix();
  if (nbClasseursAct > 3) {
    // The camera eases a tenth of the way per frame toward keeping the third-newest block at the
    // bottom; from 0 toward a target of 100 it moves to 10, then 19.
    transH = transH/10*9;
    transH += (height-classeur[nbClasseursAct-3].y)/10;
  }
  else transH = 0;
  translate(width/2, transH);
  for (int i=0; i<nbClasseursAct; i++) classeur[i].dessine();
  popMatrix();
}

public void debutLevel() {
  Classeurs premier = new Classeurs(0);
  classeur[0] = premier;
  classeur[1] = premier;
  solAct = height;
  nbClasseursAct = 1;
}

public void keyPressed() {
  classeur[nbClasseursAct-1].inverse();
}

public void suivant() {
  if (nbClasseursAct > 495) perdu();
  // Random walk of the hue, wrapped into 0..255; adding 256 keeps it positive before the modulo,
  // so 5 - 10 gives 251.
  tmpCou = (tmpCou+random(-16, 16)+256)%256;
  level++;
  classeur[nbClasseursAct] = new Classeurs(nbClasseursAct);
  // Spawns at the top of the visible area in translated coordinates.
  classeur[nbClasseursAct].y = -transH;
  // The limits close by 0.4 per block until each sits 4/10 of the width from its side; at width
  // 400, limD goes from 360 to 240.
  limD = constrain(limD-0.4f, width-(width/10)*4, width-(width/10));
  limG = constrain(limG+0.4f, width/10, (width/10)*4);
  vitesse += 0.01f;
  lC = constrain(lC-0.3f, 5, limD - limG);
}

public void perdu() {
  saveScoreI();
  exit();
}

class Classeurs {
  float taille; //taille du classeur
  /**
   * Field initialisers run before the constructor, so the block takes the hue chosen in suivant
   * just before it is built.
   */
  float cou = tmpCou;
  float gA, gB; //gradient
  float a, s; //angle et vitesse angulaire
  float y, x; //position
  float[] ptx = new float[4], pty = new float[4]; //points
  int nb;

  public void inverse() {
    float tmpgA = this.gA;
    this.gA = this.gB;
    this.gB = tmpgA;
  }

  public void tombe() {    
    if (nb>0) {
      // Eases the tilt a twentieth of the way per frame toward the top-edge slope of the block
      // below.
      this.a = this.a/20*19;
     this.a += atan2(classeur[nb-1].pty[2] - classeur[nb-1].pty[1], classeur[nb-1].ptx[2] - classeur[nb-1].ptx[1])/20;
    }
    // Steps one pixel at a time so a landing is caught at the exact floor height.
    for (int i=0; i<vitesse; i++) {
      if (this.y>=solAct) {
        if (nb > 0) this.a = atan2(classeur[nb-1].pty[2] - classeur[nb-1].pty[1], 
        classeur[nb-1].ptx[2] - classeur[nb-1].ptx[1]);
        calculePoints();
        solAct = (pty[2]+pty[1])/2;
        verifLim();
        suivant();
        // The next block starts above the midpoint of this block's top edge.
        classeur[nb+1].x = (ptx[2]+ptx[1])/2;
        nbClasseursAct++;
        // Ends the fall loop for this frame.
        i = ceil(vitesse);
      }
      this.y++;
    }
  }

  public void calculePoints() {
    ptx[0] = this.x - this.taille * cos(this.a);
    pty[0] = this.y - this.taille * sin(this.a);

    // a-HALF_PI points upward on screen, so gA and gB raise the left and right top corners; at
    // a=0, x=0, y=200, taille 70, gA 40, corner 1 is (-70,160).
    ptx[1] = this.x - this.taille * cos(this.a) + this.gA * cos(this.a-HALF_PI);
    pty[1] = this.y - this.taille * sin(this.a) + this.gA * sin(this.a-HALF_PI);

    ptx[2] = this.x + this.taille * cos(this.a) + this.gB * cos(this.a-HALF_PI);
    pty[2] = this.y + this.taille * sin(this.a) + this.gB * sin(this.a-HALF_PI);

    ptx[3] = this.x + this.taille * cos(this.a);
    pty[3] = this.y + this.taille * sin(this.a);
  }

  public void dessine() {
    fill(this.cou, 128, 128);
    calculePoints();
    quad(ptx[0], pty[0], ptx[1], pty[1], ptx[2], pty[2], ptx[3], pty[3]);
  }

  public void dessineS() {
    scoreI.fill(this.cou, 128, 128);
    calculePoints();
    scoreI.quad(ptx[0], pty[0], ptx[1], pty[1], ptx[2], pty[2], ptx[3], pty[3]);
  }

  public void verifLim() {
    for (int i=0; i<4; i++) {
      // Points are relative to the centre, so width/2 converts them to screen x.
      if (ptx[i] + width/2 < limG || ptx[i] + width/2 > limD) {
        perdu();
        i = 5;
      }
    }
  }

  //MOT-CLE = THIS
  Classeurs(int nb) {
    this.taille = lC;
    this.nb = nb;
    // level/10 is integer division; at level 100 the edge height is drawn from 25 to 65+10=75,
    // clamped to 10..100.
    this.gA = random(constrain(35-level/10, 10, 100), constrain(65+level/10, 10, 100));
    this.gB = random(constrain(35-level/10, 10, 100), constrain(65+level/10, 10, 100));
    this.y = 0;
    this.a = 0;
    this.s = 0;
    this.x = 0;
  }
}

public void afficheLim() {
  line(limG, 0, limG, height);
  line(limD, 0, limD, height);
}


public void saveScoreI() {
  float res = 5;
  // The image height is capped at 5000 pixels.
  scoreI = createGraphics(ceil(width/res), constrain(ceil((abs(transH)+height)/res), 0, 5000), JAVA2D);
  scoreI.beginDraw();
  scoreI.colorMode(HSB);
  scoreI.smooth();
  scoreI.stroke(255);
  scoreI.pushMatrix();
  scoreI.translate(width/(2*res), transH/res);
  scoreI.scale(1/res, 1/res);
  // Only blocks below index nbClasseursAct-1 are drawn.
  for (int i=0; i<nbClasseursAct-1; i++) classeur[i].dessineS();
  scoreI.popMatrix();
  scoreI.textFont(font, 20);
  scoreI.text(nbClasseursAct, 20, 20);
  scoreI.endDraw();
  scoreII = createGraphics(scoreI.width, scoreI.height, JAVA2D);
  scoreII.beginDraw();
  scoreII.colorMode(HSB);
  scoreII.smooth();
  scoreII.stroke(255);
  scoreII.pushMatrix();
  scoreII.scale(1, 1);
  scoreII.image(scoreI, 0, 0);
  scoreII.popMatrix();
  scoreII.endDraw();
  scoreII.save("score.png");
}

	static public void main(String args[]) {
		PApplet.main(new String[] { "sketch_080404a" });
	}

	private final void initFields() {
		nbClasseurs = 5000;
		classeur = new Classeurs[nbClasseurs];
		lC = 70; // rduction gros classeur
		vitesse = 10; // vitesse de chute
		level = 1; // level (quoi)
		tmpCou = 0; // couleur de la pice actuelle(aleatoire)
	}

	public sketch_080404a() {
		initFields();
	}

}
