/*
 * Holds two independent sets of strategy-improvement options, first and second. Each set picks
 * which side to improve for (none, maximizer or minimizer), the method, the stopping criterion and
 * a numeric tolerance. The copy constructor builds new Settings objects, so the copy can be edited
 * without touching the original.
 */
package uk.ac.ed.inf.reproma;

import evlania.AbstractSolver;

public class StgImproveSettings {
	public enum StgImproveFor {NONE, MAXIMIZER, MINIMIZER };
	public enum StgImproveType {RANDOM_NODE, HIGHEST_DIFF, PARALLEL};
	
	public class Settings {
		
		public StgImproveFor stgImproveFor = StgImproveFor.NONE;
		public StgImproveType stgImproveType = StgImproveType.PARALLEL;
		public AbstractSolver.ConverganceCriteria stgImproveStop = AbstractSolver.ConverganceCriteria.Absolute;
		public Double value = Main.defaultAbsoluteTolerance;
		
		public Settings() {
		}
		
		/**
		 * Copies each field; enums and Double are immutable, so the copy shares no mutable state.
		 */
		public Settings(Settings s) {
			stgImproveFor = s.stgImproveFor;
			stgImproveType = s.stgImproveType;
			stgImproveStop = s.stgImproveStop;
			value = s.value;
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			// With NONE the other options are left out; otherwise all four print separated by
			// spaces, for example MAXIMIZER PARALLEL Absolute followed by the tolerance.
			if (stgImproveFor == StgImproveFor.NONE) {
				sb.append(stgImproveFor.toString());
			} else {
				sb.append(stgImproveFor).append(" ");
				sb.append(stgImproveType).append(" ");
				sb.append(stgImproveStop).append(" ");
				sb.append(value);
			}
			return sb.toString();
		}
	}
	
	public Settings first;
	public Settings second;
	
	public StgImproveSettings() {
		first = new Settings();
		second = new Settings();
	}
	
	public StgImproveSettings(StgImproveSettings s) {
		first = new Settings(s.first);
		second = new Settings(s.second);
	}
	
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("first:      ").append(first.toString()).append("\n");
		sb.append("second: ").append(second.toString());
		return sb.toString();
	}
	
	
}
