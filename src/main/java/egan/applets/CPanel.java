package egan.applets;

import java.awt.Choice;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

//Settings panel
class CPanel extends Panel implements ItemListener {
	/**
	 * Settings panel of nCh pull-downs. A change may pull dependent settings back into range and
	 * then restart the parent's run. Only a flux change is applied live.
	 */
	private static final long serialVersionUID = 1L;
	LightMill parent;

	/**
	 * Positions in clist, cvals, clabs and defaults, which must keep this order.
	 */
	public static final int rotorMaxRadCh=0;
	public static final int rotorMinRadCh=1;
	public static final int rotorHolesCh=2;
	public static final int rotorHoleSizeCh=3;
	public static final int rotorDensityCh=4;
	public static final int partNumCh=5;
	public static final int partRadCh=6;
	public static final int partMassCh=7;
	public static final int partVelCh=8;
	public static final int thermCh=9;
	public static final int fluxCh=10;
	public static final int iniCh=11;
	public static final int rotorFrictionCh=12;
	public static final int wallFrictionCh=13;

	/**
	 * Must equal the number of rows in clabs, cvals and defaults. The 7x2 grid in setup also holds
	 * exactly 14 choices.
	 */
	public static final int nCh=14;	
	/**
	 * Friction rows store integers scaled by this factor. The top entry equals it and is shown as
	 * infinite.
	 */
	public static final double frictionFactor=10000.;

	Choice clist[];								   //Setting choices
	
	String clabs[]={"Rotor outer radius (%): ",     //Setting titles
					"Rotor inner radius (%): ",
					"Rotor holes: ",
					"Rotor hole size (%): ", 
					"Rotor density: ",
					"N particles: ",
					"Particle radius: " + '\u0031' + "0^",
					"Particle mass: " + '\u0031' + "0^",
					"Initial particle velocity: ",
					"Rotor init therm energy density: " + '\u0031' + "0^", 
					"Energy flux density (B+, W-): " + '\u0031' + "0^", 
					"Repeatable initial conditions set: ",
					"Rotor friction parameter: ",
					"Particle/container friction par: "
					};


	/**
	 * The clamps in itemStateChanged lower a value by stepping its index down. So the outer
	 * radius, inner radius, holes and particle count rows must ascend. The flux row holds base-10
	 * exponents: 1 gives 10, -20 gives 1e-20.
	 */
	int cvals[][]={ {15,20,25,30,35,40,45,50,55,60,65,70,75,80,85,90,95,100},             //rotor outer radius
					{10,15,20,25,30,35,40,45,50,55,60,65,70,75,80,85,90,95},              //rotor inner radius
					{0,1,2,3,4,5,6,7,8,9,10},                                             //rotor holes
					{0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20},              //rotor hole sizes
					{1,2,3,4,5,6,7,8,9,10},                                               //rotor density
					{5,10,20,50,100,200,250,300,400,500,600,700,800,900,1000,1100,1200,1300,1400,1500,1600,1700,1800,1900,2000,3000,4000,5000,6000,7000,8000,9000,10000},				 //n particles
					{-1,-2,-3,-4,-5,-6,-7,-8,-9,-10},         //particle radius
					{-2,-3,-4,-5,-6,-7,-8,-9,-10},                     //particle mass
					{1,2,5,10,20,30,40,50,60,70,80,90,100},           //intial velocity
					{-1,-2,-3,-4,-5,-6,-7,-8,-9,-10},                  //rotor init therm energy
					{1,0,-1,-2,-3,-4,-5,-6,-7,-8,-9,-10,-11,-12,-13,-14,-15,-16,-17,-18,-19,-20},                                             //energy flux density
					{0,1,2,3,4,5,6,7,8,9,10}, //Repeatable initial conditions
					{0,1,2,3,4,5,6,7,8,9,10,20,30,40,50,60,70,80,90,100,1000,2000,3000,4000,5000,6000,7000,8000,9000,10000},
					{0,1,2,3,4,5,6,7,8,9,10,20,30,40,50,60,70,80,90,100,1000,2000,3000,4000,5000,6000,7000,8000,9000,10000},
	};

	/**
	 * These are indices into cvals, not values. Index 3 for the outer radius means 30. The array
	 * needs nCh entries.
	 */
	int defaults[]={3,0,0,0,0,5,1,1,1,1,2,1,0,0};  //Default choice selections
	/**
	 * Last recorded index per choice. Comparing against it tells whether the event's choice really
	 * changed.
	 */
	int current[];                          //Current choice selections
	
	public CPanel(LightMill parent) {
		super();
		this.parent=parent;
	}
	
	/**
	 * Must run before getVal or any event, since clist and current stay null until here.
	 */
	public void setup() {
		setBackground(Color.black);
		setLayout(new GridLayout(7,2,0,0));
		clist=new Choice[nCh];
		current=new int[nCh];
		for (int i=0;i<nCh;i++) {
			clist[i]=new Choice();
			for(int j=0;j<cvals[i].length;j++) {
				// Index 0 of the repeatable-set row, value 0, is labelled as random instead of by
				// its number.
				if (i==iniCh && j==0) 
					clist[i].addItem("Random initial conditions");
				else if (i==rotorFrictionCh || i==wallFrictionCh) {
					// The value 10000 reads as infinite. Other values are divided by it, so 100
					// shows as 0.01.
					if(cvals[i][j]==frictionFactor) 		    //infinite friction parameter
						clist[i].addItem(clabs[i] + "infinite");
					else
						clist[i].addItem(clabs[i] + cvals[i][j]/frictionFactor); 
				}
				else
					clist[i].addItem(clabs[i]+cvals[i][j]);
			}
			// Each default must lie within its row, or select fails.
			clist[i].select(defaults[i]);
			current[i]=defaults[i];
			add(clist[i]);
			clist[i].addItemListener(this);
			clist[i].setBackground(Color.white);        //Set background color for pull downs
		}
	}

	//when item is changed
	public void itemStateChanged(ItemEvent e) {
		int k,j;
		boolean hit=false;
		
		Object target=e.getSource();

		// Drops the inner radius one step at a time until it is below the outer radius. The
		// smallest inner radius, 10, is below the smallest outer one, 15, so the index never goes
		// below 0.
		while(cvals[rotorMinRadCh][k=clist[rotorMinRadCh].getSelectedIndex()]>=getVal(rotorMaxRadCh)) {
			hit=true;
			clist[rotorMinRadCh].select(current[rotorMinRadCh]=k-1);								//ensure inner radius below outer
		}
		int rotorSpan=getVal(rotorMaxRadCh)-getVal(rotorMinRadCh);
		// Drops one hole at a time until holes times hole size is below the rotor's span. Zero
		// holes always passes, so the index never goes below 0.
		while(cvals[rotorHolesCh][k=clist[rotorHolesCh].getSelectedIndex()]*getVal(rotorHoleSizeCh)>=rotorSpan) {	
			hit=true;
			clist[rotorHolesCh].select(current[rotorHolesCh]=k-1);									//ensure holes smaller than rotor
		}
		// Drops the particle count until count times 10^(2*radius exponent) is at most 0.1.
		while (cvals[partNumCh][k=clist[partNumCh].getSelectedIndex()]* Math.pow(10.,2*getVal(partRadCh))>0.1) {
			// Worked number: at radius exponent -1 the factor is 0.01, so 20 particles give 0.2
			// and drop to 10. The smallest count, 5, gives 0.05, so the index stays at 0 or above.
			hit=true;																				//ensure fraction of particles covered <= .1
			clist[partNumCh].select(current[partNumCh]=k-1);
		}
		
		for (int ii=0;ii<nCh;ii++) {
			j=clist[ii].getSelectedIndex();                  //menu selection that is changed
			// Only the choice that fired the event is recorded here. The clamped choices above
			// already updated their own entries in current.
			if(target == clist[ii] && j != current[ii]) {
				current[ii]=j;									
				// Flux is applied live without a reset. Every other change restarts the run.
				if(ii == fluxCh) 
					parent.setThermalFlux(Math.pow(10.,cvals[fluxCh][j]));
				else
					hit=true;
			}
		}
		
		// hit is also set by any clamp above. A clamp alone therefore restarts the run too.
		if(hit)							//reset only if a selection was hit which alters an initial condition
			parent.mousePressed(null);                 //must put in null for event
	
	}

	/**
	 * Returns the selected value, not its index.
	 */
	synchronized public int getVal(int indx) {
		// Reads the widget's current selection, so it reflects a clamp even before current is
		// updated.
		return cvals[indx][clist[indx].getSelectedIndex()];
	}
}
