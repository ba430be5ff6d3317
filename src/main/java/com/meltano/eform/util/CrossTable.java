/*
 * Turns a query result into an in-memory cross table: each record's first column picks the table
 * column, its second picks the row, and its third, when present, is counted, summed or compared
 * into that cell. Cells live in blocks of 100 rows by 10 columns that grow as new captions appear,
 * with an optional parallel set of record-count blocks. create fills the cells, appends stat
 * columns, then appends stat rows that also span those stat columns, and finally turns average
 * cells from sums into means. The table is then read back as console and log text, or by toString
 * as table-row markup plus a field list, until destroy empties it.
 */
package com.meltano.eform.util;

import com.frameworkset.common.poolman.DBUtil;

import java.sql.Types;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * 交叉表操作工具类，该类简单的完成了交叉表的生成，以及文字方式的输出，不涉及更加复杂的格式化操作
 * 交叉表的使用步骤：
 * 1.CrossTable ct = new CrossTable();
 * 2.可选：在生成交叉表之前指定预定义的列标识和行标识，使用逗号分割
 *   ct.setPredefineCaption(cols, rows);
 * 3.将生成交叉表的sql语句和交叉表类型、值类型、统计函数传入工具类，生成一个内存中的交叉表数据
 *   ct.create(sql, crossType, valueType, colStatFuncs, rowStatFuncs, pattern);
 *   crossType 交叉表的统计类型，如果为CROSSTAB_COUNT，则统计数据记录数；如果为CROSSTAB_SUM,则统计数据字段合计
 *   valueType 交叉表统计值的类型，1：整数型 2：浮点型，为VALUE_AUTO时根据第三列字段类型自动判断
 *   colStatFuncs/rowStatFuncs 统计函数，如果为STAT_SUM，则计算合计值，如果为STAT_COUNT，则计算记录数，也可以是两者的”或“（SUM|COUNT=3）
 *   pattern 交叉表输出时的数值格式
 * 4.输出交叉表模型数据
 *   ct.printResult();
 * 5.最后销毁交叉表工具类
 *   ct.destroy();
 */
public class CrossTable {
    private static final Logger logger = Logger.getLogger(CrossTable.class.getName());
    /**
     * 交叉表的统计类型
     */
    public static final int CROSSTAB_AUTO = 0;//自动判断
    /**
     * A COUNT table never reads the third column, which is why a two-column result can only be
     * counted.
     */
    public static final int CROSSTAB_COUNT = 1;//记录数统计
    public static final int CROSSTAB_SUM = 2;//数值型字段求和统计
    public static final int CROSSTAB_MIN = 3;//数值型字段最小值统计
    public static final int CROSSTAB_MAX = 4;//数值型字段最大值统计
    public static final int CROSSTAB_AVG = 5;//数值型字段平均值统计

    /**
     * 交叉表的统计函数
     */
    public static final int STAT_COUNT = 0x001;//记录数统计
    public static final int STAT_SUM = 0x002;//数值字段合计
    public static final int STAT_MIN = 0x004;//数值型字段最小值统计
    public static final int STAT_MAX = 0x008;//数值型字段最大值统计
    public static final int STAT_AVG = 0x010;//数值型字段平均值统计
    public static final int STAT_PERCENT = 0x020;//占比统计

    /**
     * 交叉表统计值类型
     */
    public static final int VALUE_AUTO = 0;//自动判断
    public static final int VALUE_INTEGER = 1;//整数型
    public static final int VALUE_DOUBLE = 2;//浮点型

    /**
     * Cell (row, col) lives in block values[row / 100][col / 10] at [row % 100][col % 10]; for
     * example row 250, column 23 is block [2][2], cell [50][3]. Changing either size changes the
     * shape of every value and count block.
     */
    final int COL_INCREASE_SIZE = 10;//交叉表分块的列数
    final int ROW_INCREASE_SIZE = 100;//交叉表分块的行数

    //交叉表有效维度数组
    private Vector<String> vecColNames = new Vector<String>();//表头数据列值
    /**
     * Maps a caption to its position in vecColNames; the fill loop looks up trimmed record
     * captions here.
     */
    private HashMap<String, Integer> colMap = new HashMap<String, Integer>();
    private Vector<String> vecRowNames = new Vector<String>();//侧头数据行值
    private HashMap<String, Integer> rowMap = new HashMap<String, Integer>();

    /**
     * The outer Vector has one entry per row block, each inner Vector one entry per column block;
     * every entry is int[100][10] when valueType is VALUE_INTEGER and double[100][10] otherwise,
     * and every row block holds colBlockCount column blocks.
     */
    private Vector<Vector<Object>> values = new Vector<Vector<Object>>();//维度块值集合


    /**
     * addRow sizes each new row block from colBlockCount, because columns can be added while
     * values still has no row blocks to receive them.
     */
    private int colBlockCount = 0;//交叉表列块数量
    private int rowBlockCount = 0;//交叉表行块数量

    /**
     * Both raw sizes are fixed when the result has been read, before any stat column or row is
     * appended; the stat loops and the average pass stop at them so stat cells are never read as
     * data.
     */
    private int rawCTColSize = 0;//原始交叉表数据列大小
    private int rawCTRowSize = 0;//原始交叉表数据行大小
    private int valueType = VALUE_AUTO;
    private int crossType = CROSSTAB_AUTO;//交叉类型
    /**
     * Bit sets of STAT_ flags, copied from the int arguments of create.
     */
    private long colStatFuncs = 0; //列统计函数定义
    private long rowStatFuncs = 0; //行统计函数定义

    /**
     * Used only when resultPattern is non-empty; create applies the pattern to it.
     */
    private DecimalFormat resultFormater = new DecimalFormat();
    private String resultPattern = null;
    /**
     * When true, records whose column caption was not predefined are skipped instead of adding a
     * column; hasPredefineRows does the same for rows.
     */
    private boolean hasPredefineCols = false;//是否有事先定义好的列标识
    private boolean hasPredefineRows = false;


    private boolean hasCountStat = false;//是否需要统计记录数
    /**
     * Mirrors values block for block, holding the number of records that reached each cell; it is
     * null until a create needs counts, and addColumn and addRow grow it together with values so
     * the two shapes stay equal.
     */
    private Vector<Vector<int[][]>> countValues = null;//交叉表值统计个数块集合

    /**
     * 设置预定义后的交叉索引，这样可以生成一个带有固定字段的交叉表，比如定义了年龄
     * 交叉索引，这样按照性别、班级的交叉统计中就加入了年龄的交叉索引信息，从而可以
     * 根据不同的交叉索引值，来确定交叉表字段中应该是空还是0
     * @param predefineCols 事先定义好的表头，使用逗号分割
     * @param predefineRows 事先定义好的侧头，使用逗号分割
     */
    public void setPredefineCaption(String predefineCols, String predefineRows) {
        // Adds each comma-separated token as a column or row caption in order, ignoring repeats
        // through the map check. A string made only of commas, such as ",,", has no tokens, so it
        // sets no flag and adds nothing.
        String token = null;
        if (predefineCols != null && predefineCols.length() > 0) {
            StringTokenizer colToken = new StringTokenizer(predefineCols, ",");
            if (colToken.countTokens() > 0) {
                // From here on only these columns appear: createCrossTable drops records whose
                // column caption is not among them.
                hasPredefineCols = true;
                while (colToken.hasMoreTokens()) {
                    token = colToken.nextToken();
                    if (!colMap.containsKey(token)) {
                        addColumn(token);
                    }
                }
            }
        }
        if (predefineRows != null && predefineRows.length() > 0) {
            StringTokenizer rowToken = new StringTokenizer(predefineRows, ",");
            if (rowToken.countTokens() > 0) {
                hasPredefineRows = true;
                while (rowToken.hasMoreTokens()) {
                    token = rowToken.nextToken();
                    if (!rowMap.containsKey(token)) {
                        addRow(token);
                    }
                }
            }
        }
    }

    /**
     * 根据sql语句生成交叉表，生成交叉表时必须按照某种顺序排列，第一列是交叉统计字段1，第二列是交叉统计字段2，第三列是交叉统计值字段
     * 生成的交叉表信息放人values集合中
     * riskLevel	scpcode	riskNum
     * 高	0	    627
     * 低	2	  60
     * 特高	1	624
     * @param sql 交叉表对应的sql语句
     * @param crossType 交叉表类型，包括记录数交叉表统计和字段值交叉表统计
     * @param valueType 交叉表值类型，包括整数和浮点两种
     * @param colStatFuncs 列统计函数
     * @param rowStatFuncs 行统计函数
     * @param resultPattern 交叉表输出时格式
     * @throws Exception 生成交叉表发生异常时抛出，异常信息为错误原因描述
     */
    public void create(String sql, int crossType, int valueType, int colStatFuncs, int rowStatFuncs, String resultPattern) throws Exception {
        // The arguments overwrite the fields, so an explicit crossType or valueType survives
        // adjustCrossTableType and only AUTO is resolved from the result.
        this.crossType = crossType;
        this.valueType = valueType;
        this.colStatFuncs = colStatFuncs;
        this.rowStatFuncs = rowStatFuncs;
        this.resultPattern = resultPattern;
        if (this.resultPattern != null && this.resultPattern.length() > 0) {
            // An invalid pattern makes applyPattern throw IllegalArgumentException before any
            // connection is taken.
            this.resultFormater.applyPattern(resultPattern);
        }
        // Record counts are needed for the count stat, for averages (a sum divided by records) and
        // for percentages, in either direction.
        // A minimum or maximum cell also needs its count, to take the first record's value as it
        // is, and an average cell to divide its sum by it.
        if (crossType == CROSSTAB_MIN || crossType == CROSSTAB_MAX || crossType == CROSSTAB_AVG ||
                ((colStatFuncs & STAT_COUNT) == STAT_COUNT) ||
                ((rowStatFuncs & STAT_COUNT) == STAT_COUNT) ||
                ((colStatFuncs & STAT_AVG) == STAT_AVG) ||
                ((rowStatFuncs & STAT_AVG) == STAT_AVG) ||
                ((colStatFuncs & STAT_PERCENT) == STAT_PERCENT) ||
                ((rowStatFuncs & STAT_PERCENT) == STAT_PERCENT)) {
            // The flag must be set before any caption is added during filling, so addColumn and
            // addRow grow countValues along with values.
            this.hasCountStat = true;
            countValues = new Vector<Vector<int[][]>>();
            // Builds one count block for each value block already made by setPredefineCaption,
            // keeping both structures the same shape.
            for (int i = 0; i < values.size(); i++) {
                Vector row = values.elementAt(i);
                Vector<int[][]> newRow = new Vector<int[][]>();
                for (int j = 0; j < row.size(); j++)
                    newRow.addElement(new int[ROW_INCREASE_SIZE][COL_INCREASE_SIZE]);
                countValues.addElement(newRow);
            }
        }
        //生成交叉表结果的结果集
        java.sql.Connection conn = DBUtil.getConection();
        // The connection comes from DBUtil; this method closes it after a failed query or once the
        // table is built.
        DBTableModel model = new DBTableModel(conn);
        try {
            model.executeQuery(sql);
        } catch (Exception e) {
            model.close();
            conn.close();
            String err = "无法正确执行SQL语句生成交叉表，错误原因：" + e.getMessage();
            throw new Exception(err);
        }
        //调整交叉表数据
        try {
            // Must run before the block replacement below and before filling, since the element
            // type of every block follows the resolved valueType.
            adjustCrossTableType(model);
            // Captions set before create made double blocks while the value type was still unknown.
            if (this.valueType == VALUE_INTEGER) {
                for (Vector<Object> blocks : values)
                    for (int i = 0; i < blocks.size(); i++)
                        blocks.set(i, new int[ROW_INCREASE_SIZE][COL_INCREASE_SIZE]);
            }
            //生成交叉表
            createCrossTable(model);
            //统计列值
            statColumnValues();
            //统计行值
            statRowValues();
            // An average cell holds its sum until the stats have used it, then its sum divided by
            // its records.
            if (this.crossType == CROSSTAB_AVG) {
                // For example a cell with 3 records summing 10 becomes 3 in integer mode (10 / 3)
                // and about 3.33 in double mode; cells with no records keep 0. The loops stop at
                // the raw sizes, so stat cells are not divided.
                for (int row = 0; row < rawCTRowSize; row++)
                    for (int col = 0; col < rawCTColSize; col++) {
                        Object block = values.elementAt(row / ROW_INCREASE_SIZE).elementAt(col / COL_INCREASE_SIZE);
                        int cnt = countValues.elementAt(row / ROW_INCREASE_SIZE).elementAt(col / COL_INCREASE_SIZE)[row % ROW_INCREASE_SIZE][col % COL_INCREASE_SIZE];
                        if (cnt > 0 && valueType == VALUE_INTEGER)
                            ((int[][]) block)[row % ROW_INCREASE_SIZE][col % COL_INCREASE_SIZE] /= cnt;
                        else if (cnt > 0)
                            ((double[][]) block)[row % ROW_INCREASE_SIZE][col % COL_INCREASE_SIZE] /= cnt;
                    }
            }
        } catch (Exception e) {
            // Any failure while filling is printed and rethrown as a new Exception with its
            // message; cells already written stay in memory until destroy.
            model.close();
            e.printStackTrace();
            String err = "生成交叉表过程中出现错误，错误原因：" + e.getMessage();
            throw new Exception(err);
        } finally {
            model.close();
            conn.close();
        }

    }

    /**
     * 统计交叉表
     *
     * @param model
     * @throws Exception
     */
    private void createCrossTable(DBTableModel model) throws Exception {
        // Reads the result to its end, one record per pass. For example the record (高, 0, 627) on
        // an empty CROSSTAB_SUM table adds column 高 at index 0 and row 0 at index 0, then adds 627
        // to cell [0][0] of block [0][0].
        String colName = null;
        String rowName = null;
        int col = 0;
        int row = 0;
        int rowInBlock = 0;  //交叉行在对应块中位置
        int colInBlock = 0;  //交叉列在对应块中位置
        Object block = null;
        double dblValue = 0;

        int newValue = 0;
        boolean first = false;  //单元格的第一条记录
        //逐条读取记录，开始生成交叉表
        while (model.next()) {
            // Captions are trimmed, so "高 " and "高" fall into the same column.
            colName = model.getStringValue(0).trim();
            rowName = model.getStringValue(1).trim();

            //生成表头和侧头的关键字字段
            if (!colMap.containsKey(colName)) {
                // A new column is added before the row is checked, so a record dropped for an
                // unknown row still leaves its new column in the table. Dropped records add
                // nothing to any count.
                if (!hasPredefineCols)
                    addColumn(colName);
                else
                    continue;
            }
            if (!rowMap.containsKey(rowName)) {
                if (!hasPredefineRows)
                    addRow(rowName);
                else
                    continue;
            }

            col = colMap.get(colName).intValue();
            row = rowMap.get(rowName).intValue();

            // Column index 12 and row index 105 give colInBlock 2 and rowInBlock 5, then block
            // column 1 and block row 1.
            colInBlock = col % COL_INCREASE_SIZE;
            rowInBlock = row % ROW_INCREASE_SIZE;

            col = col / COL_INCREASE_SIZE;
            row = row / ROW_INCREASE_SIZE;


            block = values.elementAt(row).elementAt(col);
            switch (crossType) {
                // Each record adds 1; the third column is not read.
                case CROSSTAB_COUNT:
                    ((int[][]) block)[rowInBlock][colInBlock]++;
                    break;
                // An average cell accumulates the plain sum here, the same as CROSSTAB_SUM; create
                // divides it by the cell's record count once the stats are made.
                case CROSSTAB_SUM:
                case CROSSTAB_AVG:
                    if (valueType == VALUE_INTEGER) {
                        ((int[][]) block)[rowInBlock][colInBlock] += model.getIntValue(2);
                    } else {
                        ((double[][]) block)[rowInBlock][colInBlock] += model.getDoubleValue(2);
                    }
                    break;
                case CROSSTAB_MIN:
                    // A cell is on its first record while its count is still 0, so the first value
                    // is taken as it is and not compared with the block's initial 0. Values 5, 3,
                    // 7 leave 5, then 3, then still 3.
                    first = countValues.elementAt(row).elementAt(col)[rowInBlock][colInBlock] == 0;
                    if (valueType == VALUE_INTEGER) {
                        newValue = model.getIntValue(2);
                        ((int[][]) block)[rowInBlock][colInBlock] = (!first && ((int[][]) block)[rowInBlock][colInBlock] < newValue) ?
                                ((int[][]) block)[rowInBlock][colInBlock] : (newValue);
                    } else {
                        dblValue = model.getDoubleValue(2);
                        ((double[][]) block)[rowInBlock][colInBlock] = (!first && ((double[][]) block)[rowInBlock][colInBlock] < dblValue) ?
                                ((double[][]) block)[rowInBlock][colInBlock] : (dblValue);
                    }
                    break;
                case CROSSTAB_MAX:
                    // Same rule as the minimum, keeping the larger value: 5, 3, 7 leave 5, then 5,
                    // then 7.
                    first = countValues.elementAt(row).elementAt(col)[rowInBlock][colInBlock] == 0;
                    if (valueType == VALUE_INTEGER) {
                        newValue = model.getIntValue(2);
                        ((int[][]) block)[rowInBlock][colInBlock] = (!first && ((int[][]) block)[rowInBlock][colInBlock] > newValue) ?
                                ((int[][]) block)[rowInBlock][colInBlock] : (newValue);
                    } else {
                        dblValue = model.getDoubleValue(2);
                        ((double[][]) block)[rowInBlock][colInBlock] = (!first && ((double[][]) block)[rowInBlock][colInBlock] > dblValue) ?
                                ((double[][]) block)[rowInBlock][colInBlock] : (dblValue);
                    }
                    break;
                // Any other type leaves the cell untouched; only its record count, if kept, goes
                // up.
                default:
                    break;
            }
            if (hasCountStat) {
                // Incremented after the switch so the minimum and maximum cases still see 0 on a
                // cell's first record.
                countValues.elementAt(row).elementAt(col)[rowInBlock][colInBlock]++;
            }
        }
        // These include predefined captions that never received a record; such cells stay 0.
        rawCTColSize = vecColNames.size();
        rawCTRowSize = vecRowNames.size();
    }

    /**
     * 增加一个列项目
     *
     * @param colName
     * @return
     */
    private int addColumn(String colName) {
        // Appends the caption and returns its position. The index stored in colMap is the map size
        // before the put, which equals that position as long as each caption added is new.
        vecColNames.addElement(colName);
        colMap.put(colName, new Integer(colMap.size()));
        //更新所有数据行块
        if (vecColNames.size() % COL_INCREASE_SIZE == 1) {
            colBlockCount++;
            Vector<Object> colVec = null;
            for (int i = 0; i < values.size(); i++) {
                colVec = values.elementAt(i);
                if (valueType == VALUE_INTEGER)
                    colVec.addElement(new int[ROW_INCREASE_SIZE][COL_INCREASE_SIZE]);
                else
                    colVec.addElement(new double[ROW_INCREASE_SIZE][COL_INCREASE_SIZE]);
                if (hasCountStat) {
                    countValues.elementAt(i).addElement(new int[ROW_INCREASE_SIZE][COL_INCREASE_SIZE]);
                }
            }
        }
        return vecColNames.size() - 1;
    }

    /**
     * 增加一个行项目
     *
     * @param rowName
     * @return
     */
    private int addRow(String rowName) {
        // Appends the caption and returns its position; the map index follows the same rule as in
        // addColumn.
        vecRowNames.addElement(rowName);
        rowMap.put(rowName, new Integer(rowMap.size()));
        //更新所有数据行块
        if (vecRowNames.size() % ROW_INCREASE_SIZE == 1) {
            rowBlockCount++;
            Vector<Object> colVec = new Vector<Object>();
            Vector<int[][]> colCountVec = null;
            if (hasCountStat)
                colCountVec = new Vector<int[][]>();
            for (int i = 0; i < colBlockCount; i++) {
                if (valueType == VALUE_INTEGER)
                    colVec.addElement(new int[ROW_INCREASE_SIZE][COL_INCREASE_SIZE]);
                else
                    colVec.addElement(new double[ROW_INCREASE_SIZE][COL_INCREASE_SIZE]);
                if (hasCountStat) {
                    colCountVec.addElement(new int[ROW_INCREASE_SIZE][COL_INCREASE_SIZE]);
                }
            }
            values.addElement(colVec);
            if (hasCountStat)
                countValues.addElement(colCountVec);
        }
        return vecRowNames.size() - 1;
    }

    /**
     * 修改指定内存块的值，块状表结构中的单值存取方法
     *
     * @param col
     * @param row
     * @param value
     */
    private void setValue(int col, int row, Object value) {

        // Uses the same block addressing as the fill loop; the cell must already exist through
        // addColumn and addRow.
        int colInBlock = col % COL_INCREASE_SIZE;
        int rowInBlock = row % ROW_INCREASE_SIZE;

        col = col / COL_INCREASE_SIZE;
        row = row / ROW_INCREASE_SIZE;

        Object block = values.elementAt(row).elementAt(col);

        // The value must be an Integer in integer mode and a Double otherwise, or the cast throws
        // ClassCastException.
        if (valueType == VALUE_INTEGER)
            ((int[][]) block)[rowInBlock][colInBlock] = ((Integer) value).intValue();
        else
            ((double[][]) block)[rowInBlock][colInBlock] = ((Double) value).doubleValue();
    }

    /**
     * 对列值进行统计
     */
    private void statColumnValues() {
        // For each data row, one pass over its data columns gathers count, minimum, maximum, sum
        // and average, which are then written into stat columns appended after the data. In an
        // average table the cells still hold sums at this point.
        int row = 0;
        boolean bCntVal = ((colStatFuncs & STAT_COUNT) == STAT_COUNT);
        boolean bMinVal = ((colStatFuncs & STAT_MIN) == STAT_MIN);
        boolean bMaxVal = ((colStatFuncs & STAT_MAX) == STAT_MAX);
        boolean bSumVal = ((colStatFuncs & STAT_SUM) == STAT_SUM);
        boolean bAvgVal = ((colStatFuncs & STAT_AVG) == STAT_AVG);
        int cntCol = 0, minCol = 0, maxCol = 0, sumCol = 0, avgCol = 0;

        int intCntVal = 0;  //列记数统计值
        int intMinVal = Integer.MAX_VALUE; //列最小值
        int intMaxVal = Integer.MIN_VALUE;  //列最大值
        int intSumVal = 0;  //列合计值
        int intAvgVal = 0;  //列平均值

        double dblMinVal = Double.MAX_VALUE; //列最小值
        double dblMaxVal = -Double.MAX_VALUE;  //列最大值
        double dblSumVal = 0d;  //列合计值
        double dblAvgVal = 0d;  //列平均值

        // The stat columns are added in the fixed order count, minimum, maximum, sum, average,
        // whatever the bit order, and before the loop so setValue finds their blocks; the
        // rawCTColSize bound keeps them out of the pass.
        if (bCntVal)
            cntCol = addColumn("计数");
        if (bMinVal)
            minCol = addColumn("最小值");
        if (bMaxVal)
            maxCol = addColumn("最大值");
        if (bSumVal)
            sumCol = addColumn("合计");
        if (bAvgVal)
            avgCol = addColumn("平均");

        //生成统计列的每列内容
        Vector vecRow = null;
        Vector vecCountRow = null;
        for (int i = 0; i < values.size(); i++) {
            vecRow = values.elementAt(i);
            if (hasCountStat)
                vecCountRow = countValues.elementAt(i);
            for (int k = 0; k < ROW_INCREASE_SIZE; k++) {
                row = (i * ROW_INCREASE_SIZE + k);
                if (row >= rawCTRowSize)
                    break;

                // Every running value is reset per row so one row's stats never carry into the
                // next.
                if (hasCountStat)
                    intCntVal = 0;
                if (bMinVal) {
                    intMinVal = Integer.MAX_VALUE;
                    dblMinVal = Double.MAX_VALUE;
                }
                if (bMaxVal) {
                    intMaxVal = Integer.MIN_VALUE;
                    dblMaxVal = -Double.MAX_VALUE;
                }
                if (bSumVal) {
                    intSumVal = 0;
                    dblSumVal = 0d;
                }

                if (bAvgVal) {
                    intAvgVal = 0;
                    dblAvgVal = 0d;
                }

                // Cells with no records hold 0 and take part in the minimum and maximum like any
                // other cell.
                for (int j = 0; j < vecRow.size(); j++) {
                    Object block = vecRow.elementAt(j);
                    int[][] cntBlock = null;
                    if (hasCountStat) {
                        cntBlock = (int[][]) vecCountRow.elementAt(j);
                    }
                    for (int m = 0; m < COL_INCREASE_SIZE; m++) {
                        if ((m + j * COL_INCREASE_SIZE) >= rawCTColSize)
                            break;
                        if (valueType == VALUE_INTEGER) {
                            if (bMinVal && intMinVal > ((int[][]) block)[k][m])
                                intMinVal = ((int[][]) block)[k][m];
                            if (bMaxVal && intMaxVal < ((int[][]) block)[k][m])
                                intMaxVal = ((int[][]) block)[k][m];
                            if (bSumVal)
                                intSumVal += ((int[][]) block)[k][m];
                            if (bAvgVal)
                                intAvgVal += ((int[][]) block)[k][m];
                        } else {
                            if (bMinVal && dblMinVal > ((double[][]) block)[k][m])
                                dblMinVal = ((double[][]) block)[k][m];
                            if (bMaxVal && dblMaxVal < ((double[][]) block)[k][m])
                                dblMaxVal = ((double[][]) block)[k][m];
                            if (bSumVal)
                                dblSumVal += ((double[][]) block)[k][m];
                            if (bAvgVal)
                                dblAvgVal += ((double[][]) block)[k][m];
                        }
                        if (hasCountStat)
                            intCntVal += (cntBlock[k][m]);
                    }
                }
                // The average is the row sum over the row's record count: cells of 10 (2 records)
                // and 5 (1 record) give 15 / 3 = 5, and in integer mode 16 / 3 is truncated to 5.
                // A row with no records gets 0.
                if (bAvgVal && intCntVal > 0) {
                    if (valueType == VALUE_INTEGER)
                        intAvgVal = intAvgVal / intCntVal;
                    else
                        dblAvgVal = dblAvgVal / intCntVal;
                } else {
                    if (valueType == VALUE_INTEGER)
                        intAvgVal = 0;
                    else
                        dblAvgVal = 0d;
                }
                //同时更新对应的行，生成统计值
                if (bCntVal) {
                    // In a double table the count is written as a Double because the block is
                    // double[][]; getColType still reports this column as integer.
                    if (valueType == VALUE_INTEGER)
                        setValue(cntCol, row, new Integer(intCntVal));
                    else
                        setValue(cntCol, row, new Double(intCntVal));
                }
                if (bMinVal) {
                    if (valueType == VALUE_INTEGER)
                        setValue(minCol, row, new Integer(intMinVal));
                    else
                        setValue(minCol, row, new Double(dblMinVal));
                }
                if (bMaxVal) {
                    if (valueType == VALUE_INTEGER)
                        setValue(maxCol, row, new Integer(intMaxVal));
                    else
                        setValue(maxCol, row, new Double(dblMaxVal));
                }
                if (bSumVal) {
                    if (valueType == VALUE_INTEGER)
                        setValue(sumCol, row, new Integer(intSumVal));
                    else
                        setValue(sumCol, row, new Double(dblSumVal));
                }
                if (bAvgVal) {
                    if (valueType == VALUE_INTEGER)
                        setValue(avgCol, row, new Integer(intAvgVal));
                    else
                        setValue(avgCol, row, new Double(dblAvgVal));
                }
            }
        }
    }

    /**
     * 对行项目进行统计
     */
    private void statRowValues() {
        // Goes column by column over every column, stat columns included, down the data rows only,
        // and writes the results into stat rows appended after the data. The rows are added in the
        // fixed order count, minimum, maximum, sum, average.
        boolean bCntVal = ((rowStatFuncs & STAT_COUNT) == STAT_COUNT);
        boolean bMinVal = ((rowStatFuncs & STAT_MIN) == STAT_MIN);
        boolean bMaxVal = ((rowStatFuncs & STAT_MAX) == STAT_MAX);
        boolean bSumVal = ((rowStatFuncs & STAT_SUM) == STAT_SUM);
        boolean bAvgVal = ((rowStatFuncs & STAT_AVG) == STAT_AVG);
        int cntRow = 0, minRow = 0, maxRow = 0, sumRow = 0, avgRow = 0;

        int intCntVal = 0;  //行记数统计值
        int intMinVal = Integer.MAX_VALUE; //行最小值
        int intMaxVal = Integer.MIN_VALUE;  //行最大值
        int intSumVal = 0;  //行合计值
        int intAvgVal = 0; //行平均值

        double dblMinVal = Double.MAX_VALUE; //行最小值
        double dblMaxVal = -Double.MAX_VALUE;  //行最大值
        double dblSumVal = 0d;  //行合计值
        double dblAvgVal = 0d; //行平均值

        if (bCntVal)
            cntRow = addRow("计数");
        if (bMinVal)
            minRow = addRow("最小值");
        if (bMaxVal)
            maxRow = addRow("最大值");
        if (bSumVal)
            sumRow = addRow("合计");
        if (bAvgVal)
            avgRow = addRow("平均");

        //生成统计行的每列内容
        int row = 0;

        int colBlockIdx = 0;
        int colInBlock = 0;
        int rowInBlock = 0;

        int colCount = vecColNames.size();
        int rowCount = rawCTRowSize;
        // col advances inside the body, so the writes below use col - 1 for the column just
        // scanned.
        for (int col = 0; col < colCount; ) {
            if (hasCountStat)
                intCntVal = 0;

            if (bMinVal) {
                intMinVal = Integer.MAX_VALUE;
                dblMinVal = Double.MAX_VALUE;
            }
            if (bMaxVal) {
                intMaxVal = Integer.MIN_VALUE;
                dblMaxVal = -Double.MAX_VALUE;
            }
            if (bSumVal) {
                intSumVal = 0;
                dblSumVal = 0d;
            }
            if (bAvgVal) {
                intAvgVal = 0;
                dblAvgVal = 0d;
            }
            row = 0;
            colInBlock = col % COL_INCREASE_SIZE;
            colBlockIdx = col / COL_INCREASE_SIZE;
            for (int i = 0; i < rowBlockCount; i++) {
                Object block = values.elementAt(i).elementAt(colBlockIdx);
                int[][] cntBlock = null;
                // Stat columns receive no record counts, so under them the count row and the
                // average row come out 0.
                if (hasCountStat) {
                    cntBlock = countValues.elementAt(i).elementAt(colBlockIdx);

                }
                // row runs across blocks alongside k; the break at rawCTRowSize keeps the stat
                // rows just added out of the pass.
                for (int k = 0; k < ROW_INCREASE_SIZE; k++, row++) {
                    if (row >= rawCTRowSize)
                        break;
                    if (valueType == VALUE_INTEGER) {
                        if (bMinVal && intMinVal > ((int[][]) block)[k][colInBlock])
                            intMinVal = ((int[][]) block)[k][colInBlock];
                        if (bMaxVal && intMaxVal < ((int[][]) block)[k][colInBlock])
                            intMaxVal = ((int[][]) block)[k][colInBlock];
                        if (bSumVal)
                            intSumVal += ((int[][]) block)[k][colInBlock];
                        if (bAvgVal)
                            intAvgVal += ((int[][]) block)[k][colInBlock];
                    } else {
                        if (bMinVal && dblMinVal > ((double[][]) block)[k][colInBlock])
                            dblMinVal = ((double[][]) block)[k][colInBlock];
                        if (bMaxVal && dblMaxVal < ((double[][]) block)[k][colInBlock])
                            dblMaxVal = ((double[][]) block)[k][colInBlock];
                        if (bSumVal)
                            dblSumVal += ((double[][]) block)[k][colInBlock];
                        if (bAvgVal)
                            dblAvgVal += ((double[][]) block)[k][colInBlock];

                    }
                    if (hasCountStat)
                        intCntVal += (cntBlock[k][colInBlock]);
                }
            }
            // Same average rule as in statColumnValues: the column sum over the column's record
            // count, or 0 when it has none.
            if (bAvgVal && intCntVal > 0) {
                if (valueType == VALUE_INTEGER)
                    intAvgVal = intAvgVal / intCntVal;
                else
                    dblAvgVal = dblAvgVal / intCntVal;
            } else {
                if (valueType == VALUE_INTEGER)
                    intAvgVal = 0;
                else
                    dblAvgVal = 0d;
            }
            col++;
            //同时更新对应的列，生成统计值
            if (bCntVal) {
                if (valueType == VALUE_INTEGER)
                    setValue(col - 1, cntRow, new Integer(intCntVal));
                else
                    setValue(col - 1, cntRow, new Double(intCntVal));
            }

            if (bMinVal) {
                if (valueType == VALUE_INTEGER)
                    setValue(col - 1, minRow, new Integer(intMinVal));
                else
                    setValue(col - 1, minRow, new Double(dblMinVal));
            }
            if (bMaxVal) {
                if (valueType == VALUE_INTEGER)
                    setValue(col - 1, maxRow, new Integer(intMaxVal));
                else
                    setValue(col - 1, maxRow, new Double(dblMaxVal));
            }
            if (bSumVal) {
                if (valueType == VALUE_INTEGER)
                    setValue(col - 1, sumRow, new Integer(intSumVal));
                else
                    setValue(col - 1, sumRow, new Double(dblSumVal));
            }

            if (bAvgVal) {
                if (valueType == VALUE_INTEGER)
                    setValue(col - 1, avgRow, new Integer(intAvgVal));
                else
                    setValue(col - 1, avgRow, new Double(dblAvgVal));
            }
        }
    }

    /**
     * 交叉表信息输出，目前输出在控制台和日志上
     */
    public void printResult() {
        // Prints every row and column, stat ones included. Column captions and cells go to
        // standard output with tabs and no newline; the empty log entries are the only line breaks
        // this method writes.
        Object block = null;
        int col = 0;
        int row = 0;
        int colCount = 0;
        int rowCount = 0;

        colCount = vecColNames.size();
        rowCount = vecRowNames.size();
        logger.info("共有 " + colCount + " 行 " + rowCount + "列");
        System.out.print(" |\t");
        for (int i = 0; i < colCount; i++) {
            System.out.print(vecColNames.elementAt(i) + "\t");
        }
        logger.info("");
        Vector vecRow = null;
        for (int i = 0; i < values.size(); i++) {
            vecRow = values.elementAt(i);
            for (int k = 0; k < ROW_INCREASE_SIZE; k++) {
                row = (k + i * ROW_INCREASE_SIZE);
                // The last row block is only partly used, so the scan stops at the row count
                // instead of the block size.
                if (row >= rowCount)
                    break;
                System.out.print(vecRowNames.elementAt(row) + "|\t");
                for (int j = 0; j < vecRow.size(); j++) {
                    block = vecRow.elementAt(j);
                    for (int m = 0; m < COL_INCREASE_SIZE; m++) {
                        if ((m + j * COL_INCREASE_SIZE) >= colCount)
                            break;
                        if (valueType == VALUE_INTEGER)
                            System.out.print(((int[][]) block)[k][m] + "\t");
                        else
                            System.out.print(((double[][]) block)[k][m] + "\t");
                    }
                }
                logger.info("");
            }
        }
    }

    /**
     * 销毁内存中的交叉表数据
     */
    public void destroy() {
        // Empties captions, maps and blocks and resets the resolved types and sizes, so the next
        // create rebuilds the table from nothing.
        vecColNames.clear();
        vecRowNames.clear();
        colMap.clear();
        rowMap.clear();
        values.clear();
        // Reset here so the next create decides again whether counts are needed.
        hasCountStat = false;
        // countValues stays null when no create has needed counts.
        if (countValues != null)
            countValues.clear();
        valueType = VALUE_AUTO;
        crossType = CROSSTAB_AUTO;
        rowBlockCount = 0;
        colBlockCount = 0;
        rawCTColSize = 0;
        rawCTRowSize = 0;
    }


    /**
     * 返回给定列类型的缺省所匹配的交叉表值类型
     *
     * @param columnType
     * @return
     */
    private int getAutoValueType(int columnType) {
        // The integer SQL types and CHAR, VARCHAR and LONGVARCHAR give VALUE_INTEGER; every other
        // type, DECIMAL and DATE among them, falls to VALUE_DOUBLE together with the listed
        // floating types.
        switch (columnType) {
            case Types.TINYINT:
            case Types.BIGINT:
            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.VARCHAR:
                return VALUE_INTEGER;
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.REAL:
            default:
                return VALUE_DOUBLE;
        }
    }

    /**
     * 返回给定列类型缺省的交叉统计类型
     *
     * @param columnType
     * @return
     */
    private int getAutoCrossTableType(int columnType) {
        // Numeric SQL types are summed; text, date, time and any other type are counted, so a
        // non-numeric third column never has to be read as a number.
        switch (columnType) {
            case Types.BIGINT:
            case Types.DECIMAL:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.NUMERIC:
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                return CROSSTAB_SUM;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            default:
                return CROSSTAB_COUNT;
        }
    }

    /**
     * 根据数据集结构，重新调整交叉表类型的交叉索引和值类型，以及交叉统计函数类型
     *
     * @param model
     */
    private void adjustCrossTableType(DBTableModel model) throws Exception {
        // Fewer than two columns is an error. With exactly two the table counts records as
        // integers whatever was asked for. With more, only AUTO settings are resolved from the
        // third column's type, and a counting table is forced to integers because count cells are
        // incremented as ints.
        if (model.getColumnCount() <= 1) {
            throw new Exception("无法建立交叉表，因为交叉表要求至少超过两个字段的数据集");
        } else if (model.getColumnCount() == 2) {
            crossType = CROSSTAB_COUNT;
            valueType = VALUE_INTEGER;
        } else if (model.getColumnCount() > 2) {
            if (crossType == CROSSTAB_AUTO) {
                crossType = getAutoCrossTableType(model.getColumnTypeInt(2));
            }

            if (valueType == VALUE_AUTO) {
                valueType = getAutoValueType(model.getColumnTypeInt(2));
            }
            if (crossType == CROSSTAB_COUNT)
                valueType = VALUE_INTEGER;
        }
    }

    @Override
    public String toString() {
        // Wraps the row markup and the field list in one root element.
        StringBuffer out = new StringBuffer(1000);
        out.append("<root>");

        out.append(getCrossTableString());

        out.append(getSetInfoString());
        out.append("</root>");
        return out.toString();
    }


    /**
     * 根据数据列项目，返回列对应值的数据类型
     *
     * @param col 数据列项目索引
     */
    private String getColTypeString(int col) {
        // The count column sits at rawCTColSize because statColumnValues adds it first; with 4
        // data columns and STAT_COUNT, column 4 is reported as 整数 even in a double table.
        if (col < rawCTColSize)
            return (valueType == VALUE_INTEGER) ? "整数" : "实数";
        else {
            boolean bCntVal = ((colStatFuncs & STAT_COUNT) == STAT_COUNT);
            int cntCol = (bCntVal) ? rawCTColSize : -1;

            if (cntCol == col)
                return "整数";
            return (valueType == VALUE_INTEGER) ? "整数" : "实数";
        }
    }

    /**
     * Numeric counterpart of getColTypeString, following the same rule for the count column.
     */
    private int getColType(int col) {
        if (col < rawCTColSize)
            return valueType;
        else {
            boolean bCntVal = ((colStatFuncs & STAT_COUNT) == STAT_COUNT);
            int cntCol = (bCntVal) ? rawCTColSize : -1;

            if (cntCol == col)
                return VALUE_INTEGER;
            return valueType;
        }
    }

    /**
     * Pages is the number of rows, stat rows included. After a key field CTRowName comes one field
     * per column, named F1, F2 and so on in caption order and labelled with the caption.
     */
    private String getSetInfoString() {
        StringBuffer out = new StringBuffer(100);
        out.append("<set>");
        out.append("<pages>" + vecRowNames.size() + "</pages>");
        out.append("<fields>");
        out.append("<field><fieldname>CTRowName</fieldname><datatype>字符</datatype><displaylabel></displaylabel><size>12</size><precision>0</precision><fieldkind>数据项</fieldkind><defaultvalue></defaultvalue><displayformat></displayformat><isnull>是</isnull><iskey>是</iskey><totalvalue></totalvalue></field>");
        String datatype = (valueType == VALUE_INTEGER) ? "整数" : "实数";
        // One size for every column: 8 in integer tables, 10 otherwise.
        int size = (valueType == VALUE_INTEGER) ? 8 : 10;

        for (int i = 0; i < vecColNames.size(); i++) {
            out.append("<field>");
            out.append("<fieldname>F" + (i + 1) + "</fieldname>");
            out.append("<datatype>" + getColTypeString(i) + "</datatype>");
            out.append("<displaylabel>" + vecColNames.elementAt(i) + "</displaylabel>");
            out.append("<size>" + size + "</size>");
            // Precision 2 goes only to double columns; the count column reports 0.
            out.append("<precision>" + (getColType(i) == VALUE_DOUBLE ? "2" : "0") + "</precision>");
            out.append("<fieldkind>数据项</fieldkind>");
            out.append("<defaultvalue></defaultvalue>");
            out.append("<displayformat></displayformat>");
            out.append("<isnull>是</isnull>");
            out.append("<iskey>否</iskey>");
            out.append("<totalvalue></totalvalue>");
            out.append("</field>");
        }
        out.append("</fields>");
        out.append("</set>");
        return out.toString();
    }

    /**
     * Emits one table row per caption row, stat rows included: the caption cell first, then every
     * column's cell in order.
     */
    private String getCrossTableString() {
        StringBuffer out = new StringBuffer(1000);
        int colCount = vecColNames.size();
        int rowCount = vecRowNames.size();
        int row = 0;
        int col = 0;
        long lValue = 0l;
        double dblValue = 0d;
        String cssCap = "\"ct_cap\"";
        String cssValCol = "\"ct_valcol\"";
        String cssValRow = "\"ct_valrow\"";
        String cssCapStat = "\"ct_capstat\"";
        String cssValStat = "\"ct_valstat\"";
        Vector vecRow = null;
        for (int i = 0; i < values.size(); i++) {
            vecRow = values.elementAt(i);
            for (int k = 0; k < ROW_INCREASE_SIZE; k++) {
                row = (k + i * ROW_INCREASE_SIZE);
                if (row >= rowCount)
                    break;
                out.append("<tr");
                // Stat rows carry the ct_valrow class on the row and ct_capstat on their caption
                // cell; data rows use ct_cap.
                if (row >= rawCTRowSize)
                    out.append(" class=\"ct_valrow\"");
                out.append(">");
                out.append("<td class=" + ((row < rawCTRowSize) ? cssCap : cssCapStat) + ">" + vecRowNames.elementAt(row) + "</td>");
                for (int j = 0; j < vecRow.size(); j++) {
                    Object block = vecRow.elementAt(j);
                    for (int m = 0; m < COL_INCREASE_SIZE; m++) {
                        col = (m + j * COL_INCREASE_SIZE);
                        if (col >= colCount)
                            break;
                        out.append("<td");
                        // Cells in stat columns get ct_valcol in data rows and ct_valstat in stat
                        // rows; plain data cells get no class.
                        if (col >= rawCTColSize)
                            out.append(" class=" + ((row < rawCTRowSize) ? cssValCol : cssValStat));
                        out.append(">");
                        // Captions and values are written as they are, without escaping.
                        if (resultPattern == null || resultPattern.length() == 0) {
                            if (valueType == VALUE_INTEGER) {
                                out.append(((int[][]) block)[k][m]);
                            } else {
                                // Without a pattern, floating values are rounded to two decimals,
                                // half up: 1.236 becomes 1.24 and -1.0 stays -1.0.
                                out.append(Math.round(((double[][]) block)[k][m] * 100) / 100d);
                            }
                        } else {
                            // With a pattern, the formatter set in create formats both integer and
                            // double cells.
                            if (valueType == VALUE_INTEGER) {
                                out.append(resultFormater.format(((int[][]) block)[k][m]));
                            } else {
                                out.append(resultFormater.format(((double[][]) block)[k][m]));
                            }
                        }
                        out.append("</td>");
                    }
                }
                out.append("</tr>");
            }
        }
        return out.toString();
    }


}
