/*
 * Writes a molecule as plain-text ray-tracer scene source: a fixed camera and two lights, then one
 * blob holding a sphere per atom, centred on the molecule's centre, sized from a per-element table
 * scaled by bond length and coloured by atomic number. All numbers go through appendRight into the
 * inherited stringBuffer, which convert clears first, so the returned string holds only this
 * molecule.
 */
package beldetia.marvin.io.image.exporter;

import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.util.OptionDescriptor;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.util.List;
import java.util.StringTokenizer;

public class PovExport extends MolExportModule {
	private static final double[] atsizes = new double[37];
	static {
		StringTokenizer st = new StringTokenizer("0.03 0.1 " +
			"0.152 0.112 0.088 0.077 0.070 0.066 0.064 0.1 0.186 0.160 0.143 0.117 " +
			"0.110 0.104 0.099 0.1 0.231 0.197 0.162 0.1 0.1 0.1 0.1 0.1 0.1 0.1 " +
			"0.128 0.133 0.122 0.122 0.121 0.117 0.114 0.1 ");
		// The tokens fill indices 1 to 36; index 0 stays 0.0.
		int atno = 1;
		while (st.hasMoreTokens()) {
			String s = st.nextToken();
			atsizes[atno++] = Double.parseDouble(s);
		}
	}

	protected void getOptionDescriptors(String fmtname, String optnames,
		List<OptionDescriptor> l) {
		super.getOptionDescriptors(fmtname, "H -H", l);
	}

	public Object convert(Molecule mol) {
		double bl = mol.bondlength();
		StringBuffer s = stringBuffer;
		s.setLength(0);
		s.append("camera { location <0,0,10> look_at <0,0,0> angle 90 }\n");
		s.append("light_source { <500,500,2000> rgb <1,1,1> }\n");
		s.append("light_source { <-1000,-1000,0> rgb <1,1,1> }\n");
		s.append("blob {\n");
		s.append("\tthreshold 0.4\n");
		int na = mol.getAtomCount();
		DPoint3 center = mol.calcCenter();
		for (int i = 0; i < na; i++) {
			MolAtom a = mol.getAtom(i);
			int atno = a.getAtno();
			s.append("\tsphere { <");
			appendRight(a.getX() - center.x);
			s.append(",");
			appendRight(a.getY() - center.y);
			s.append(",");
			appendRight(a.getZ() - center.z);
			s.append(">, ");
			double atsize = 1;
			// Atomic numbers 37 and above keep the base size 1.
			if (atno < atsizes.length) {
				atsize = atsizes[atno];
			}
			// For example, a table entry of 0.1 with a bond length of 1.5 gives a radius of 1.875.
			atsize *= 12.5 * bl;
			appendRight(atsize);
			Color color = ColorCollection.getColor(atno, true);
			s.append(", 1 pigment { rgb <");
			appendRight(color.getRed() / 255.0);
			s.append(",");
			appendRight(color.getGreen() / 255.0);
			s.append(",");
			appendRight(color.getBlue() / 255.0);
			s.append("> } }\n");
		}
		s.append("\tfinish { phong 1 }\n");
		s.append("}\n");
		return s.toString();
	}

	private void appendRight(double t) {
		double y = Math.abs(t);
		int iy = (int)y;
		// Rounds to four decimals: t = -2.34567 gives "-2.3457"; 1.99996 rounds b to 10000, so iy
		// becomes 2 and the last four digits of "000010000" give "2.0000".
		int b = (int)(10000 * (y - Math.floor(y)) + 0.5);
		if (b == 10000) {
			iy++;
		}
		String sb = String.valueOf(b);
		sb = "0000".concat(sb);
		sb = sb.substring(sb.length() - 4);
		if (t < 0) {
			stringBuffer.append("-");
		}
		stringBuffer.append(iy);
		stringBuffer.append(".");
		stringBuffer.append(sb);
	}
}
