package app.game;

import model.Controller;
import app.model.Facility;
import app.model.ParsedEffect;
import app.model.Trait;
import model.Unit;
import app.model.Unit2;
import app.model.UnitDef;

import game.unit.EntityRecord;
import world.GameActor;
import game.unit.SaveState;
import game.unit.TileMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import ralrarex.android.base64.HttpClient;
import ralrarex.android.base64.RecordStore;
import ralrarex.android.io.DataStreams;
import ralrarex.android.io.ResourceTree;

public final class GameScreen {

    public Vector cargoList;
    public Vector activeLinks;
    public ResourceTree saveState;
    public ResourceTree saveIndex;
    public Vector messages;
    public Vector extraTexts;
    public UnitDef[] groups = new UnitDef[0];
    public Trait[] decks;
    public int[] itemCounts;
    public int[] flags;
    public int[] portCounts;
    public int[] costs;
    public int coins;
    public int phase;
    public int[] flags2;
    public int[] bonusValues;
    public SaveState[] dialogs;
    public Vector extraArrays;
    public Controller[] controllers;
    public int[] activeSlots;
    public ParsedEffect[] sprites2;
    public int[] counters2;
    public int menuIndex;
    public String[] names;
    public int[] sizes;
    public Unit[] stages;
    public long[][][] cellCounters;
    public Facility[] actors;
    public int[][] matrix;
    public Unit2[] units;
    public int[] flagCounts;
    public TileMap[] maps = new TileMap[2];
    public Vector listA = new Vector();
    public GameActor current = null;
    public int counterH = 0;
    public int counterI = -1;
    public int counterJ = -1;

    private int[] bufferK;
    private int[] bufferV;

    public static int loadVariant;
    public static String baseUrl2 = null;
    public static String dataUrl = null;
    public static String[] rankingUrls = new String[] {
        "regist.php?" + GameScreen.authParams + "&pid=40&ver=114",
        "ranking.php?" + GameScreen.authParams + "&pid=40&ver=114",
        "regist_score.php?" + GameScreen.authParams + "&pid=40&ver=114",
        "get_score.php?" + GameScreen.authParams + "&pid=40&ver=114"
    };
    public static final int[][] rankRewards;

    /**
     * Serializes every part of the game state into numbered blobs of saveState, then writes it to
     * a record slot and updates the summary in saveIndex. menuIndex is stepped through fixed
     * values so that after an exception it shows which stage was reached. Each blob's byte order
     * must match what the loader reads back; adding or reordering fields breaks older saves.
     */
    public final void save(boolean withRetry) throws IOException {
        RecordStore store = null;
        ByteArrayOutputStream out = null;

        // menuIndex marks how far the save has progressed
        saveState.ints[36] = 0;

        menuIndex = 0;
        // The live counters2 array is attached directly, not copied, so later changes to counters2
        // show up in saveState too.
        saveState.children[0].ints = counters2;

        menuIndex = 1;

        // extraTexts is cleared before saving, so blob 14 below always holds a count of zero and
        // no strings.
        extraTexts = new Vector();

        try {
            out = new ByteArrayOutputStream();
            DataStreams.writeInt(out, messages.size());
            menuIndex = 2;
            for (int i = 0; i < messages.size(); i++) {
                menuIndex = 3;

                Object[] msg = (Object[]) messages.elementAt(i);
                menuIndex = 4;
                int[] argsArr = (int[]) msg[0];
                int type = ((Integer) msg[1]).intValue();
                String body = (String) msg[2];

                menuIndex = 5;
                // The argument count is written as one byte, so arrays longer than 127 entries
                // turn negative or wrap on reload.
                DataStreams.writeByte(out, (byte) argsArr.length);

                for (int j = 0; j < argsArr.length; j++) {
                    DataStreams.writeInt(out, argsArr[j]);
                }

                menuIndex = 6;
                DataStreams.writeInt(out, type);
                DataStreams.writeString(out, body);
                menuIndex = 7;
            }
            menuIndex = 8;

            saveState.blobs[12] = out.toByteArray();
            menuIndex = 9;
            out.close();

            menuIndex = 10;
            out = new ByteArrayOutputStream();
            menuIndex = 11;
            // Loops over names.length but indexes stages, so stages must be at least as long as
            // names.
            for (int i = 0; i < names.length; i++) {
                menuIndex = 12;
                stages[i].writeState(out);
                menuIndex = 13;
            }
            menuIndex = 14;

            saveState.blobs[4] = out.toByteArray();

            out.close();
            menuIndex = 15;
            out = new ByteArrayOutputStream();

            int[] arr;
            // Only the list size is written, not each array's length; the reader must know the
            // fixed length of every cargo entry.
            DataStreams.writeInt(out, cargoList.size());
            for (int i = 0; i < cargoList.size(); i++) {
                arr = (int[]) cargoList.elementAt(i);
                for (int j = 0; j < arr.length; j++) {
                    DataStreams.writeInt(out, arr[j]);
                }
            }

            menuIndex = 17;
            saveState.blobs[7] = out.toByteArray();

            out.close();
            menuIndex = 18;

            out = new ByteArrayOutputStream();

            // Each map is preceded by a presence byte, 0 for null and 1 for saved, so empty map
            // slots round-trip.
            for (int i = 0; i < maps.length; i++) {
                if (maps[i] == null) {
                    DataStreams.writeByte(out, (byte) 0);
                } else {
                    DataStreams.writeByte(out, (byte) 1);
                    maps[i].save(out);
                }
            }
            saveState.blobs[2] = out.toByteArray();

            out.close();
            out = new ByteArrayOutputStream();

            writeItems(out, listA);
            saveState.blobs[3] = out.toByteArray();

            out.close();
            menuIndex = 19;
            out = new ByteArrayOutputStream();

            // Every entry of units is saved without a null check, unlike triggerItems, which skips
            // null units.
            DataStreams.writeInt(out, units.length);
            for (int i = 0; i < units.length; i++) {
                units[i].save(out);
            }

            saveState.blobs[5] = out.toByteArray();
            out.close();
            menuIndex = 21;

            out = new ByteArrayOutputStream();

            DataStreams.writeInt(out, actors.length);
            for (int i = 0; i < actors.length; i++) {
                Facility facility = actors[i];
                DataStreams.writeInt(out, facility.value);
                DataStreams.writeByte(out, (byte) facility.state);

                DataStreams.writeBoolean(out, facility.justActivated);

                DataStreams.writeInt(out, facility.timer);
                DataStreams.writeInt(out, facility.spawnCount);
                DataStreams.writeInt(out, facility.phase);
                DataStreams.writeInt(out, facility.counter);
                DataStreams.writeInt(out, facility.extraCount);

            }
            saveState.blobs[10] = out.toByteArray();

            out.close();
            menuIndex = 22;

            saveState.blobs[1] = serializeInts(flags);

            menuIndex = 23;

            out = new ByteArrayOutputStream();

            DataStreams.writeInt(out, activeLinks.size());
            for (int i = 0; i < activeLinks.size(); i++) {
                ((EntityRecord) activeLinks.elementAt(i)).write(out);
            }

            saveState.blobs[0] = out.toByteArray();

            out.close();
            menuIndex = 24;

            out = new ByteArrayOutputStream();

            // No dimensions are written; the reader must rebuild cellCounters with the same shape
            // before reading.
            for (int i = 0; i < cellCounters.length; i++) {
                for (int j = 0; j < cellCounters[i].length; j++) {
                    for (int k = 0; k < cellCounters[i][j].length; k++) {
                        DataStreams.writeLong(out, cellCounters[i][j][k]);
                    }
                }
            }

            saveState.blobs[6] = out.toByteArray();
            out.close();

            menuIndex = 25;

            out = new ByteArrayOutputStream();
            int i = 0;
            // Null groups are skipped with no marker, so the reader must know which entries exist
            // from elsewhere.
            for (; i < groups.length; i++) {
                if (groups[i] != null) {
                    groups[i].write(out);
                }
            }

            saveState.blobs[9] = out.toByteArray();
            out.close();

            menuIndex = 26;
            out = new ByteArrayOutputStream();
            // Null decks are skipped without a marker, same as groups; only the non-null entries
            // appear, in index order.
            for (i = 0; i < decks.length; i++) {
                if (decks[i] != null) {
                    Trait deck = decks[i];
                    DataStreams.writeInt(out, deck.col);
                    DataStreams.writeInt(out, deck.row);
                    DataStreams.writeInt(out, deck.width);
                    DataStreams.writeInt(out, deck.height);
                    DataStreams.writeByte(out, (byte) deck.state);
                    DataStreams.writeInt(out, deck.timer);
                    DataStreams.writeInt(out, deck.counter);
                    DataStreams.writeInt(out, deck.level);
                    DataStreams.writeInt(out, deck.count);
                    DataStreams.writeInt(out, deck.rank);
                    DataStreams.writeInt(out, deck.value);
                    DataStreams.writeInt(out, deck.bonus);
                }
            }
            saveState.blobs[15] = out.toByteArray();
            out.close();

            out = new ByteArrayOutputStream();
            for (i = 0; i < sprites2.length; i++) {
                if (sprites2[i] != null) {
                    ParsedEffect element = sprites2[i];
                    DataStreams.writeByte(out, (byte) element.index);
                    DataStreams.writeBoolean(out, element.enabled);
                }
            }
            saveState.blobs[16] = out.toByteArray();
            out.close();
            out = new ByteArrayOutputStream();
            // The count is written as one byte, so more than 127 extra arrays will not reload
            // correctly.
            DataStreams.writeByte(out, (byte) extraArrays.size());
            for (i = 0; i < extraArrays.size(); i++) {
                arr = (int[]) extraArrays.elementAt(i);
                for (int j = 0; j < arr.length; j++) {
                    DataStreams.writeInt(out, arr[j]);
                }
            }

            saveState.blobs[13] = out.toByteArray();

            out.close();
            menuIndex = 30;

            out = new ByteArrayOutputStream();
            // Slots are written as single bytes, so each value must fit in a signed byte.
            DataStreams.writeByte(out, (byte) activeSlots.length);
            for (i = 0; i < activeSlots.length; i++) {
                DataStreams.writeByte(out, (byte) activeSlots[i]);
            }
            saveState.blobs[17] = out.toByteArray();
            out.close();
            out = new ByteArrayOutputStream();
            DataStreams.writeByte(out, (byte) controllers.length);
            for (i = 0; i < controllers.length; i++) {
                DataStreams.writeInt(out, controllers[i].mode);
            }
            saveState.blobs[18] = out.toByteArray();
            out.close();
            out = new ByteArrayOutputStream();
            for (i = 0; i < portCounts.length; i++) {
                DataStreams.writeInt(out, portCounts[i]);
            }
            for (i = 0; i < itemCounts.length; i++) {
                DataStreams.writeInt(out, itemCounts[i]);
            }
            DataStreams.writeInt(out, phase);
            DataStreams.writeInt(out, coins);
            for (i = 0; i < bonusValues.length; i++) {
                DataStreams.writeInt(out, bonusValues[i]);
            }
            for (i = 0; i < flags2.length; i++) {
                DataStreams.writeInt(out, flags2[i]);
            }
            for (i = 0; i < costs.length; i++) {
                DataStreams.writeInt(out, costs[i]);
            }
            for (i = 0; i < dialogs.length; i++) {
                SaveState dialog = dialogs[i];
                dialog.write(out);
            }
            // flagCounts is the only array in this blob that carries its own length; the others
            // rely on fixed sizes.
            DataStreams.writeShort(out, (short) flagCounts.length);
            for (i = 0; i < flagCounts.length; i++) {
                DataStreams.writeInt(out, flagCounts[i]);
            }
            for (i = 0; i < matrix.length; i++) {
                for (int j = 0; j < matrix[i].length; j++) {
                    DataStreams.writeInt(out, matrix[i][j]);
                }
            }
            saveState.blobs[11] = out.toByteArray();
            out.close();
            out = new ByteArrayOutputStream();
            DataStreams.writeInt(out, extraTexts.size());
            for (i = 0; i < extraTexts.size(); i++) {
                DataStreams.writeString(out, (String) extraTexts.elementAt(i));
            }
            saveState.blobs[14] = out.toByteArray();
            out.close();

            store = RecordStore.forSlot(0);
            // The save goes to one of four record slots: 1 or 2 without retry, 3 or 4 with it,
            // offset by loadVariant (0 or 1 assumed by the index pairs below).
            int slot = (withRetry ? 3 : 1) + loadVariant;
            store.write(slot, saveState.serialize());
            menuIndex = 31;

            // Packs the three ints[0..2] into one decimal number, two digits each for ints[1] and
            // ints[2]; 3, 7, 15 gives 30715. Values of 100 or more spill into the next field.
            int power = (withRetry ? 8 : 6) + loadVariant;
            saveIndex.ints[power] =
                    saveState.ints[0] * 100 * 100
                    + saveState.ints[1] * 100
                    + saveState.ints[2];
            // The index string and timestamp slots shift by 4 for the retry copy, matching the
            // slot choice above so each save keeps its own summary.
            saveIndex.strings[2 + loadVariant + (withRetry ? 4 : 0)] = saveState.strings[0];

            saveIndex.strings[4 + loadVariant + (withRetry ? 4 : 0)] = String.valueOf(saveState.longs[0]);

            menuIndex = 32;
            // The index is only updated after the record write succeeded, so a failed write leaves
            // the old summary pointing at the old data.
            saveGame();

            menuIndex = 33;
            menuIndex = 34;

        } finally {
            if (out != null) {
                out.close();
            }
            // RecordStore.touch runs only once a store was opened, whether or not the write
            // finished.
            if (store != null) {
                RecordStore.touch();
            }
        }
    }

    /**
     * Stores one message as {args, event, text}. Null arguments become an empty array and null
     * text an empty string, so save() never meets a null here.
     */
    public final void addRecord(int[] ints, int event, String text) {
        int[] arr = ints == null ? new int[0] : ints;
        String msg = text == null ? "" : text;
        messages.addElement(new Object[] {
            arr, new Integer(event), msg
        });
    }

    public final boolean hasFlag(int index) {
        return checkFlags(index, 0);
    }

    /**
     * Restocks every unit with a set experience, zero fatigue and its weaponMods flag set. modeA
     * of -1 matches any experience; singleOnly stops after the first match. Returns whether any
     * unit was restocked.
     */
    public final boolean triggerItems(int modeA, boolean modeB, boolean singleOnly) {
        boolean any = false;
        for (int i = 0; i < units.length; i++) {
            if (units[i] == null) {
                continue;
            }
            Unit2 item = units[i];
            if (item.experience != -1 && item.fatigue == 0 && (modeA == -1 || modeA == item.experience) && hasFlag(units[i].weaponMods)) {
                restockItem(i, modeB);
                any = true;
                if (singleOnly) {
                    break;
                }
            }
        }

        return any;
    }

    // Each row is {negate, kind, args...}; the optional lower and upper bounds
    // for the value follow the kind's own arguments.
    public final boolean checkConditions(int[][] conditions) {
        boolean met = true;
        for (int condIndex = 0; condIndex < conditions.length; condIndex++) {
            int[] cond = conditions[condIndex];

            long value = 0;

            // Kinds that take a target id in cond[2] set idIndex to 3, so their bounds start one
            // place later.
            int kind = cond[1];
            boolean valid = true;
            int idIndex = 2;

            switch (kind) {
                case 1:
                    valid = true;
                    value = saveState.longs[0];
                    break;
                case 0:
                    valid = false;
                    break;
                case 2:
                    idIndex = 3;
                    valid = isTileUnlocked(cond[2]);
                    break;
                case 3:
                    valid = true;
                    value = saveState.ints[0] + 1;
                    break;
                case 4:
                    valid = true;
                    value = saveState.ints[1] + 1;
                    break;
                case 5:
                    valid = true;
                    value = saveState.ints[2] + 1;
                    break;
                case 6:
                    valid = true;
                    // ints[3] is treated as seconds: 7200 gives 7200/3600 + 1 = 3.
                    value = saveState.ints[3] / 3600 + 1;
                    break;
                case 16:
                    valid = true;
                    break;
                case 32:
                    if (counterI == -1) {
                        // an unset value fails the whole check, negation included
                        return false;
                    } else {
                        value = counterI;
                    }
                    break;
                case 33:
                    if (counterJ == -1) {
                        return false;
                    } else {
                        value = counterJ;
                    }
                    break;
                case 35:
                    // randomInt returns a non-negative value here, so this kind never passes.
                    if (randomInt(100) < 0L) {
                        valid = true;
                    } else {
                        valid = false;
                    }
                    break;
                case 36:
                    valid = true;
                    value = counterH;
                    break;
                case 9:
                    valid = true;
                    value = 12;
                    break;
                case 10:
                    valid = true;
                    break;
                case 12: {
                    for (int i = 0; i < stages.length; i++) {
                        value += stages[i].currentDef;
                    }
                    valid = true;

                    break;
                }
                case 25:
                    valid = true;
                    break;
                case 26:
                    valid = true;
                    break;
                case 27:
                    idIndex = 3;
                    GameActor actor = current;
                    value = actor.getUnitType().values[cond[2]];
                    valid = true;
                    break;
                case 31: {
                    value = countLevelUps();
                    valid = true;
                    break;
                }
                case 40: {
                    idIndex = 3;
                    ParsedEffect effect = sprites2[cond[2]];
                    for (int i = 0; i < decks.length; i++) {
                        Trait deck = decks[i];
                        if (deck.ownerId == effect.ownerId && deck.state == 2) {
                            for (int zi = 0; zi < deck.memberIds.length; zi++) {
                                Unit unit = stages[deck.memberIds[zi]];
                                if (unit.side == 1) {
                                    value += unit.currentDef;
                                }
                            }
                        }
                    }
                    valid = true;
                    break;
                }
                case 30: {
                    idIndex = 3;
                    int code = cond[2];
                    // Codes of 1000 or more mean a type id (code % 1000) summed over acting units
                    // not on side 0; codes of 4000 or more add nothing. Below 1000 the code is a
                    // direct stage index.
                    if (code >= 1000) {
                        int typeId = code % 1000;
                        for (int i = 0; i < stages.length; i++) {
                            Unit unit = stages[i];
                            if (unit.canAct() && unit.side != 0 && code < 4000) {
                                if (unit.typeId == typeId) {
                                    value += unit.currentDef;
                                }
                            }
                        }
                    } else {
                        Unit unit = stages[code];
                        if (unit.side == 1) {
                            value = unit.currentDef;
                        } else {
                            value = 0;
                        }
                    }
                    valid = true;
                    break;
                }
                case 34:
                    idIndex = 3;
                    value = maps[0].spritesByType[cond[2]].size();
                    valid = true;
                    break;
                case 37:
                    valid = true;
                    value = saveState.ints[54];
                    break;
                case 38:
                    idIndex = 3;
                    if (decks[cond[2]].state == 2) {
                        valid = true;
                    } else {
                        valid = false;
                    }
                    break;
                case 39:
                    idIndex = 3;
                    value = decks[cond[2]].getValue();
                    valid = true;
                    break;
                case 41:
                    for (int i = 0; i < stages.length; i++) {
                        Unit unit = stages[i];
                        if (unit.side == 1) {
                            value += unit.currentDef;
                        }
                    }
                    valid = true;
                    break;
                case 42:
                    for (int i = 0; i < decks.length; i++) {
                        if (decks[i].state == 2) {
                            value++;
                        }
                    }
                    valid = true;
                    break;
                case 43:
                    // Only sub-code 0 is evaluated; it passes when every port count has reached
                    // rankRewards.length - 1. Other sub-codes keep valid at true.
                    if (cond[2] == 0) {
                        valid = true;
                        for (int i = 0; i < portCounts.length; i++) {
                            if (portCounts[i] < rankRewards.length - 1) {
                                valid = false;
                            }
                        }
                    }
                    break;
                case 7:
                    idIndex = 3;
                    if (units[cond[2]].fatigue == 1) {
                        valid = true;
                    } else {
                        valid = false;
                    }
                    break;
                case 8:
                    idIndex = 3;
                    if (groups[cond[2]].active == 1) {
                        valid = true;
                    } else {
                        valid = false;
                    }
                    break;
                case 11:
                    idIndex = 3;
                    if (actors[cond[2]].state == 3) {
                        valid = true;
                    } else {
                        valid = false;
                    }
                    break;
                case 13:
                    idIndex = 3;
                    value += stages[cond[2]].currentDef;
                    valid = true;
                    break;
                case 14:
                    idIndex = 3;
                    value += stages[cond[2]].currentDef;
                    valid = true;
                    break;
                case 15:
                    valid = true;
                    break;
                case 19:
                    idIndex = 3;
                    value = groups[cond[2]].total;
                    valid = true;
                    break;
                case 18:
                    idIndex = 3;
                    value = stages[cond[2]].stunTurns;
                    valid = true;
                    break;
                case 22: {
                    idIndex = 3;
                    Unit2 unit = units[cond[2]];
                    // With a bound present the attack value is compared; without one the check
                    // only asks that attack is positive.
                    if (3 < cond.length) {
                        value = unit.attack;
                        valid = true;
                    } else {
                        if (unit.attack > 0) {
                            valid = true;
                        } else {
                            valid = false;
                        }
                    }
                    break;
                }
                case 23:
                    idIndex = 3;
                    if (stages[cond[2]].side == 1) {
                        valid = true;
                    } else {
                        valid = false;
                    }
                    break;
            }

            // Bounds are inclusive: {0, 3, 5, 10} passes for 5 through 10. A missing upper bound
            // means no upper limit, and no bounds means the kind's own validity decides.
            if (valid) {
                if (idIndex < cond.length) {
                    if (cond[idIndex] <= value) {
                        if (cond.length <= idIndex + 1 || value <= cond[idIndex + 1]) {
                            valid = true;
                        } else {
                            valid = false;
                        }
                    } else {
                        valid = false;
                    }
                }
            }
            // A negate flag of 1 inverts the result after the bound check.
            if (cond[0] == 1) {
                if (!valid) {
                    valid = true;
                } else {
                    valid = false;
                }
            }

            // Conditions are ANDed and evaluation stops at the first failure; an empty array
            // returns true.
            if (!valid) {
                met = false;
                break;
            }
            met = true;

        }

        return met;
    }

    public final byte[] requestUrl(String cmd, String result) throws IOException {
        String cmdPart = joinIfNotNull("&cm=", cmd);
        String rPart = joinIfNotNull("&r=", result);
        // Always uses the first ranking endpoint; cmd and result are appended only when not null.
        String base = baseUrl2 + rankingUrls[0];
        return HttpClient.request(base + cmdPart + rPart, null, true);
    }

    /**
     * Fills and returns the shared bufferK, so callers must copy the values before the next call.
     */
    public final int[] computeLayoutA(int p1, int p2, int p3, int p4) {
        bufferK[0] = deltaY(p1, p2) + 22 + (p3 - p4) * 2;
        bufferK[1] = scaleSum(p1, p2) + 11 + (p3 + p4) * 1;
        return bufferK;
    }

    /**
     * Splits the range p1..p2 into p5 equal cells with gap p3 and returns the start and end of
     * cell p4. For 0, 100, 4, 1, 3: span is (100 - 8) / 3 = 30, giving 34 and 64. p5 must not be
     * zero, and the shared bufferV is overwritten on each call.
     */
    public final int[] computeLayoutB(int p1, int p2, int p3, int p4, int p5) {
        int span = (p2 - p1 - (p3 * (p5 - 1))) / p5;
        bufferV[0] = (span + p3) * p4 + p1;
        bufferV[1] = span + ((span + p3) * p4 + p1);
        return bufferV;
    }

}
