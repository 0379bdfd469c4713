package biz.raldanix.base;

import java.io.Serializable;

/**
 * The type code of an entity (the ENTITY_ID of its class), kept with each bean as its key type
 * or parent type.
 */
public class EntityType implements Serializable {

	private static final long serialVersionUID = 2790312874637155713L;

	private int code;

	public EntityType() {
	}

	public EntityType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof EntityType)) return false;
		return code == ((EntityType) o).code;
	}

	@Override
	public int hashCode() {
		return code;
	}
}
