package com.solsadex.stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * Stand-in for the GPU device (OpenGL ES 1.x, GL10 + GL11 + GL11Ext): texture names from
 * glGenTextures count up from 1 and are kept until glDeleteTextures; glBindTexture is recorded,
 * and so are the vertices of the last quad glDrawArrays drew with each texture; every other call
 * does nothing and glGetError reports no error.
 */
public class GlStandIn implements InvocationHandler {
	/** texture names generated and not deleted */
	public final Set<Integer> textures = new TreeSet<Integer>();
	public int bound;
	/** per texture name, the x, y of the four vertices of the last quad drawn with it */
	public final Map<Integer, float[]> quads = new HashMap<Integer, float[]>();
	private FloatBuffer vertices;
	private int nextName = 1;

	public final GL11 gl = (GL11) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] {GL10.class, GL11.class, GL11Ext.class}, this);

	@Override
	public Object invoke(Object proxy, Method m, Object[] args) {
		String name = m.getName();
		if (name.equals("glGenTextures") || name.equals("glDeleteTextures")) {
			int[] ids = (int[]) args[1];
			for (int i = 0; i < (Integer) args[0]; i++) {
				int at = (Integer) args[2] + i;
				if (name.equals("glGenTextures")) {
					// Names only count up, so a deleted name never comes back, whereas OpenGL may
					// hand it out again.
					ids[at] = nextName++;
					textures.add(ids[at]);
				} else {
					textures.remove(ids[at]);
				}
			}
		} else if (name.equals("glBindTexture")) {
			bound = (Integer) args[1];
		} else if (name.equals("glVertexPointer") && args[3] instanceof FloatBuffer) {
			vertices = (FloatBuffer) args[3];
		} else if (name.equals("glDrawArrays")) {
			float[] quad = new float[8];
			vertices.get(0, quad);
			quads.put(bound, quad);
		}
		Class<?> r = m.getReturnType();
		// glIsTexture and other boolean queries answer false even for a live texture, unlike
		// OpenGL.
		return r == int.class ? (Object) 0 : r == boolean.class ? (Object) false : null;
	}
}
