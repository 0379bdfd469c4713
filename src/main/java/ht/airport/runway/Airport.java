package ht.airport.runway;

import biz.raldanix.base.DatabeanImpl;
import biz.raldanix.base.EntityType;

/**
 * An airport, known by its ICAO code (the code an invoice keeps as its home ICAO). The active
 * home airports are loaded once at start-up.
 */
public class Airport extends DatabeanImpl {

    public static int ENTITY_ID = 1000600;
    private static final long serialVersionUID = -2203857913264702261L;

    private String code;
    private String name;
    private String city;

    public Airport() {
        super();
        keyType = new EntityType(ENTITY_ID);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
