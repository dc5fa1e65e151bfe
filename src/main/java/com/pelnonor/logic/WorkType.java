/*
 * Work kinds, each with an id and a work ratio; getWorkById finds a kind by id through a map
 * filled once when the enum class initializes.
 */
package com.pelnonor.logic;

import java.util.HashMap;

public enum WorkType {

    FINISHED(-1, 0), MINING(0, 5), FELLING(1, 5), FISHING(2, 2), BUILDING(3, 5), CRAFTING(4, 1000);
    
    /**
     * Declared before the static block so the map exists when the block fills it.
     */
    private static HashMap<Integer, WorkType > workById = new HashMap<Integer, WorkType>(WorkType.values().length);

    static {
        WorkType[] types = WorkType.values();
        for (WorkType workType : types) {
            workById.put(workType.getId(), workType);
        }
    }
    
    private int id;
    private int workRatio;
    
    private WorkType(int id, int workRatio) {
        this.id = id;
        this.workRatio = workRatio;
    }
    
    public int getId() {
        return id;
    }

    public int getWorkRatio() {
        return workRatio;
    }

    public static WorkType getWorkById(int id) {
        // Returns null for an id that matches no kind.
        return workById.get(id);
    }
}
