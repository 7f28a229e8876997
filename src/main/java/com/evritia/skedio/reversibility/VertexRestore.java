package com.evritia.skedio.reversibility;

import com.evritia.skedio.sketch.SketchDocument;
import com.evritia.skedio.sketch.VertexHandler;
import com.evritia.skedio.util.Vertex;

public class VertexRestore extends Action {

	private Vertex vertex;
	private VertexHandler set; 
	int savedIndex;

	public VertexRestore(SketchDocument s, VertexHandler vs, Vertex v) {
		super(s, true);
		set = vs;
		vertex = v;
		savedIndex = -1;
	}

	@Override
	public void apply() {
		// Apply removes the vertex and records where it sat. -1 means nothing to restore.
		savedIndex = set.removeVertex(vertex);
	}

	@Override
	public void revert() {
		// Skipped when apply never ran or the vertex was not found.
		if (savedIndex != -1) {
			set.insertVertex(savedIndex, vertex);
		}
	}

}
