/*
 * Gives painting code read-only access to the current mouse interaction state through one shared
 * instance. The instance is resolved once, when DefaultProvider is initialized. The first
 * ServiceLoader implementation is used; when none is found or the lookup throws an Exception, a
 * fallback reports no pressing, pointing, selecting or hover change.
 */
package beldetia.marvin.paint.internal;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.util.ServiceLoader;

public interface MouseStateProvider {

	static MouseStateProvider instance() {
		return DefaultProvider.instance;
	}
	
	boolean isMousePressing();
	boolean isPointingToAtomPO();
	boolean isPointingToBondPO();
	boolean isSelecting();
	boolean isHoverChanged();
	MolAtom getAtom();
	MolBond getBond();
	
	
	static final class DefaultProvider implements MouseStateProvider {
		
		private DefaultProvider(){}
		
		private static final MouseStateProvider instance;
		
		static {
			MouseStateProvider inst;
			try {
				inst = ServiceLoader.load(MouseStateProvider.class).findFirst().orElse(null);
			} catch (Exception e) {
				inst = null;
			}
			instance = inst != null ? inst : new DefaultProvider();
		}

		public boolean isMousePressing() {
			return false;
		}

		public boolean isPointingToAtomPO() {
			return false;
		}

		@Override
		public boolean isPointingToBondPO() {
			return false;
		}

		public boolean isSelecting() {
			return false;
		}

		@Override
		public boolean isHoverChanged() {
			return false;
		}

		@Override
		public MolAtom getAtom() {
			// The fallback has no hovered atom or bond, so it throws. Because it also reports no
			// pointing, callers that check isPointingToAtomPO or isPointingToBondPO first never
			// reach this.
			throw new IllegalStateException();
		}
	
		@Override
		public MolBond getBond() {
			throw new IllegalStateException();
		}
	}
	
}
