/*
 * Holds a fixed set of accepted code strings and answers whether a given string is one of them.
 * The constructor fills an ArrayList with every accepted value in one pass; nothing adds or
 * removes entries afterwards, and each instance builds its own list. isValid is the only query and
 * matches whole strings exactly, with no trimming or case folding.
 */
package app.analysis;

import java.util.ArrayList;

public class ValidCodeList {

    /**
     * Entries are kept in insertion order, but order has no effect on lookups, which scan the list
     * from the start until a match.
     */
    private ArrayList<String> codes;

    /**
     * All 462 add calls happen here. To accept a new code, add a line anywhere in this
     * constructor; placing it in the matching group only keeps the list readable.
     */
    public ValidCodeList() {
        codes = new ArrayList<>();
        // Prefix A1646A- with three-digit suffixes 000 to 060, 61 entries. The next group starts
        // again at 060 under a different prefix, so the number alone does not identify an entry
        // and the full string must match.
        codes.add("A1646A-000");
        codes.add("A1646A-001");
        codes.add("A1646A-002");
        codes.add("A1646A-003");
        codes.add("A1646A-004");
        codes.add("A1646A-005");
        codes.add("A1646A-006");
        codes.add("A1646A-007");
        codes.add("A1646A-008");
        codes.add("A1646A-009");
        codes.add("A1646A-010");
        codes.add("A1646A-011");
        codes.add("A1646A-012");
        codes.add("A1646A-013");
        codes.add("A1646A-014");
        codes.add("A1646A-015");
        codes.add("A1646A-016");
        codes.add("A1646A-017");
        codes.add("A1646A-018");
        codes.add("A1646A-019");
        codes.add("A1646A-020");
        codes.add("A1646A-021");
        codes.add("A1646A-022");
        codes.add("A1646A-023");
        codes.add("A1646A-024");
        codes.add("A1646A-025");
        codes.add("A1646A-026");
        codes.add("A1646A-027");
        codes.add("A1646A-028");
        codes.add("A1646A-029");
        codes.add("A1646A-030");
        codes.add("A1646A-031");
        codes.add("A1646A-032");
        codes.add("A1646A-033");
        codes.add("A1646A-034");
        codes.add("A1646A-035");
        codes.add("A1646A-036");
        codes.add("A1646A-037");
        codes.add("A1646A-038");
        codes.add("A1646A-039");
        codes.add("A1646A-040");
        codes.add("A1646A-041");
        codes.add("A1646A-042");
        codes.add("A1646A-043");
        codes.add("A1646A-044");
        codes.add("A1646A-045");
        codes.add("A1646A-046");
        codes.add("A1646A-047");
        codes.add("A1646A-048");
        codes.add("A1646A-049");
        codes.add("A1646A-050");
        codes.add("A1646A-051");
        codes.add("A1646A-052");
        codes.add("A1646A-053");
        codes.add("A1646A-054");
        codes.add("A1646A-055");
        codes.add("A1646A-056");
        codes.add("A1646A-057");
        codes.add("A1646A-058");
        codes.add("A1646A-059");
        codes.add("A1646A-060");


        // B1646B- with suffixes 060 to 115, 56 entries.
        codes.add("B1646B-060");
        codes.add("B1646B-061");
        codes.add("B1646B-062");
        codes.add("B1646B-063");
        codes.add("B1646B-064");
        codes.add("B1646B-065");
        codes.add("B1646B-066");
        codes.add("B1646B-067");
        codes.add("B1646B-068");
        codes.add("B1646B-069");
        codes.add("B1646B-070");
        codes.add("B1646B-071");
        codes.add("B1646B-072");
        codes.add("B1646B-073");
        codes.add("B1646B-074");
        codes.add("B1646B-075");
        codes.add("B1646B-076");
        codes.add("B1646B-077");
        codes.add("B1646B-078");
        codes.add("B1646B-079");
        codes.add("B1646B-080");
        codes.add("B1646B-081");
        codes.add("B1646B-082");
        codes.add("B1646B-083");
        codes.add("B1646B-084");
        codes.add("B1646B-085");
        codes.add("B1646B-086");
        codes.add("B1646B-087");
        codes.add("B1646B-088");
        codes.add("B1646B-089");
        codes.add("B1646B-090");
        codes.add("B1646B-091");
        codes.add("B1646B-092");
        codes.add("B1646B-093");
        codes.add("B1646B-094");
        codes.add("B1646B-095");
        codes.add("B1646B-096");
        codes.add("B1646B-097");
        codes.add("B1646B-098");
        codes.add("B1646B-099");
        codes.add("B1646B-100");
        codes.add("B1646B-101");
        codes.add("B1646B-102");
        codes.add("B1646B-103");
        codes.add("B1646B-104");
        codes.add("B1646B-105");
        codes.add("B1646B-106");
        codes.add("B1646B-107");
        codes.add("B1646B-108");
        codes.add("B1646B-109");
        codes.add("B1646B-110");
        codes.add("B1646B-111");
        codes.add("B1646B-112");
        codes.add("B1646B-113");
        codes.add("B1646B-114");
        codes.add("B1646B-115");



        // C1646C- runs from 116 to 306 across this block and the next four; the blank lines only
        // split it up and carry no meaning.
        codes.add("C1646C-116");
        codes.add("C1646C-117");
        codes.add("C1646C-118");
        codes.add("C1646C-119");
        codes.add("C1646C-120");
        codes.add("C1646C-121");
        codes.add("C1646C-122");
        codes.add("C1646C-123");
        codes.add("C1646C-124");
        codes.add("C1646C-125");
        codes.add("C1646C-126");
        codes.add("C1646C-127");
        codes.add("C1646C-128");
        codes.add("C1646C-129");
        codes.add("C1646C-130");
        codes.add("C1646C-131");
        codes.add("C1646C-132");
        codes.add("C1646C-133");
        codes.add("C1646C-134");
        codes.add("C1646C-135");
        codes.add("C1646C-136");
        codes.add("C1646C-137");
        codes.add("C1646C-138");
        codes.add("C1646C-139");
        codes.add("C1646C-140");
        codes.add("C1646C-141");
        codes.add("C1646C-142");
        codes.add("C1646C-143");
        codes.add("C1646C-144");
        codes.add("C1646C-145");
        codes.add("C1646C-146");
        codes.add("C1646C-147");
        codes.add("C1646C-148");
        codes.add("C1646C-149");
        codes.add("C1646C-150");
        codes.add("C1646C-151");
        codes.add("C1646C-152");
        codes.add("C1646C-153");
        codes.add("C1646C-154");
        codes.add("C1646C-155");
        codes.add("C1646C-156");
        codes.add("C1646C-157");
        codes.add("C1646C-158");
        codes.add("C1646C-159");
        codes.add("C1646C-160");
        codes.add("C1646C-161");
        codes.add("C1646C-162");
        codes.add("C1646C-163");
        codes.add("C1646C-164");
        codes.add("C1646C-165");
        codes.add("C1646C-166");
        codes.add("C1646C-167");
        codes.add("C1646C-168");
        codes.add("C1646C-169");
        codes.add("C1646C-170");
        codes.add("C1646C-171");
        codes.add("C1646C-172");
        codes.add("C1646C-173");
        codes.add("C1646C-174");
        codes.add("C1646C-175");
        codes.add("C1646C-176");
        codes.add("C1646C-177");
        codes.add("C1646C-178");
        codes.add("C1646C-179");
        codes.add("C1646C-180");
        codes.add("C1646C-181");
        codes.add("C1646C-182");
        codes.add("C1646C-183");
        codes.add("C1646C-184");
        codes.add("C1646C-185");
        codes.add("C1646C-186");
        codes.add("C1646C-187");
        codes.add("C1646C-188");
        codes.add("C1646C-189");
        codes.add("C1646C-190");
        codes.add("C1646C-191");
        codes.add("C1646C-192");
        codes.add("C1646C-193");
        codes.add("C1646C-194");
        codes.add("C1646C-195");
        codes.add("C1646C-196");
        codes.add("C1646C-197");
        codes.add("C1646C-198");
        codes.add("C1646C-199");

        // Same prefix, suffixes 200 to 249, 50 entries.
        codes.add("C1646C-200");
        codes.add("C1646C-201");
        codes.add("C1646C-202");
        codes.add("C1646C-203");
        codes.add("C1646C-204");
        codes.add("C1646C-205");
        codes.add("C1646C-206");
        codes.add("C1646C-207");
        codes.add("C1646C-208");
        codes.add("C1646C-209");
        codes.add("C1646C-210");
        codes.add("C1646C-211");
        codes.add("C1646C-212");
        codes.add("C1646C-213");
        codes.add("C1646C-214");
        codes.add("C1646C-215");
        codes.add("C1646C-216");
        codes.add("C1646C-217");
        codes.add("C1646C-218");
        codes.add("C1646C-219");
        codes.add("C1646C-220");
        codes.add("C1646C-221");
        codes.add("C1646C-222");
        codes.add("C1646C-223");
        codes.add("C1646C-224");
        codes.add("C1646C-225");
        codes.add("C1646C-226");
        codes.add("C1646C-227");
        codes.add("C1646C-228");
        codes.add("C1646C-229");
        codes.add("C1646C-230");
        codes.add("C1646C-231");
        codes.add("C1646C-232");
        codes.add("C1646C-233");
        codes.add("C1646C-234");
        codes.add("C1646C-235");
        codes.add("C1646C-236");
        codes.add("C1646C-237");
        codes.add("C1646C-238");
        codes.add("C1646C-239");
        codes.add("C1646C-240");
        codes.add("C1646C-241");
        codes.add("C1646C-242");
        codes.add("C1646C-243");
        codes.add("C1646C-244");
        codes.add("C1646C-245");
        codes.add("C1646C-246");
        codes.add("C1646C-247");
        codes.add("C1646C-248");
        codes.add("C1646C-249");

        // Suffixes 250 to 299. This block has 51 add calls for 50 distinct values.
        codes.add("C1646C-250");
        codes.add("C1646C-251");
        codes.add("C1646C-252");
        codes.add("C1646C-253");
        codes.add("C1646C-254");
        codes.add("C1646C-255");
        codes.add("C1646C-256");
        codes.add("C1646C-257");
        codes.add("C1646C-258");
        codes.add("C1646C-259");
        codes.add("C1646C-260");
        codes.add("C1646C-261");
        codes.add("C1646C-262");
        codes.add("C1646C-263");
        codes.add("C1646C-264");
        codes.add("C1646C-265");
        codes.add("C1646C-266");
        codes.add("C1646C-267");
        codes.add("C1646C-268");
        codes.add("C1646C-269");
        codes.add("C1646C-270");
        // C1646C-270 is added a second time here. isValid only tests whether the value is present,
        // so the repeat changes the list size but not any answer.
        codes.add("C1646C-270");
        codes.add("C1646C-271");
        codes.add("C1646C-272");
        codes.add("C1646C-273");
        codes.add("C1646C-274");
        codes.add("C1646C-275");
        codes.add("C1646C-276");
        codes.add("C1646C-277");
        codes.add("C1646C-278");
        codes.add("C1646C-279");
        codes.add("C1646C-280");
        codes.add("C1646C-281");
        codes.add("C1646C-282");
        codes.add("C1646C-283");
        codes.add("C1646C-284");
        codes.add("C1646C-285");
        codes.add("C1646C-286");
        codes.add("C1646C-287");
        codes.add("C1646C-288");
        codes.add("C1646C-289");
        codes.add("C1646C-290");
        codes.add("C1646C-291");
        codes.add("C1646C-292");
        codes.add("C1646C-293");
        codes.add("C1646C-294");
        codes.add("C1646C-295");
        codes.add("C1646C-296");
        codes.add("C1646C-297");
        codes.add("C1646C-298");
        codes.add("C1646C-299");

        // Last C1646C- values, 300 to 306.
        codes.add("C1646C-300");
        codes.add("C1646C-301");
        codes.add("C1646C-302");
        codes.add("C1646C-303");
        codes.add("C1646C-304");
        codes.add("C1646C-305");
        codes.add("C1646C-306");



        // These three groups use a longer form with an extra -280- segment, and their suffixes 001
        // to 100 are split over three prefixes as 10, 40 and 50 entries; an input without the
        // middle segment matches none of them.
        codes.add("D2519A-280-001");
        codes.add("D2519A-280-002");
        codes.add("D2519A-280-003");
        codes.add("D2519A-280-004");
        codes.add("D2519A-280-005");
        codes.add("D2519A-280-006");
        codes.add("D2519A-280-007");
        codes.add("D2519A-280-008");
        codes.add("D2519A-280-009");
        codes.add("D2519A-280-010");

        // D2719B-280- covers 011 to 050.
        codes.add("D2719B-280-011");
        codes.add("D2719B-280-012");
        codes.add("D2719B-280-013");
        codes.add("D2719B-280-014");
        codes.add("D2719B-280-015");
        codes.add("D2719B-280-016");
        codes.add("D2719B-280-017");
        codes.add("D2719B-280-018");
        codes.add("D2719B-280-019");
        codes.add("D2719B-280-020");
        codes.add("D2719B-280-021");
        codes.add("D2719B-280-022");
        codes.add("D2719B-280-023");
        codes.add("D2719B-280-024");
        codes.add("D2719B-280-025");
        codes.add("D2719B-280-026");
        codes.add("D2719B-280-027");
        codes.add("D2719B-280-028");
        codes.add("D2719B-280-029");
        codes.add("D2719B-280-030");
        codes.add("D2719B-280-031");
        codes.add("D2719B-280-032");
        codes.add("D2719B-280-033");
        codes.add("D2719B-280-034");
        codes.add("D2719B-280-035");
        codes.add("D2719B-280-036");
        codes.add("D2719B-280-037");
        codes.add("D2719B-280-038");
        codes.add("D2719B-280-039");
        codes.add("D2719B-280-040");
        codes.add("D2719B-280-041");
        codes.add("D2719B-280-042");
        codes.add("D2719B-280-043");
        codes.add("D2719B-280-044");
        codes.add("D2719B-280-045");
        codes.add("D2719B-280-046");
        codes.add("D2719B-280-047");
        codes.add("D2719B-280-048");
        codes.add("D2719B-280-049");
        codes.add("D2719B-280-050");



        // D3119C-280- covers 051 to 100.
        codes.add("D3119C-280-051");
        codes.add("D3119C-280-052");
        codes.add("D3119C-280-053");
        codes.add("D3119C-280-054");
        codes.add("D3119C-280-055");
        codes.add("D3119C-280-056");
        codes.add("D3119C-280-057");
        codes.add("D3119C-280-058");
        codes.add("D3119C-280-059");
        codes.add("D3119C-280-060");
        codes.add("D3119C-280-061");
        codes.add("D3119C-280-062");
        codes.add("D3119C-280-063");
        codes.add("D3119C-280-064");
        codes.add("D3119C-280-065");
        codes.add("D3119C-280-066");
        codes.add("D3119C-280-067");
        codes.add("D3119C-280-068");
        codes.add("D3119C-280-069");
        codes.add("D3119C-280-070");
        codes.add("D3119C-280-071");
        codes.add("D3119C-280-072");
        codes.add("D3119C-280-073");
        codes.add("D3119C-280-074");
        codes.add("D3119C-280-075");
        codes.add("D3119C-280-076");
        codes.add("D3119C-280-077");
        codes.add("D3119C-280-078");
        codes.add("D3119C-280-079");
        codes.add("D3119C-280-080");
        codes.add("D3119C-280-081");
        codes.add("D3119C-280-082");
        codes.add("D3119C-280-083");
        codes.add("D3119C-280-084");
        codes.add("D3119C-280-085");
        codes.add("D3119C-280-086");
        codes.add("D3119C-280-087");
        codes.add("D3119C-280-088");
        codes.add("D3119C-280-089");
        codes.add("D3119C-280-090");
        codes.add("D3119C-280-091");
        codes.add("D3119C-280-092");
        codes.add("D3119C-280-093");
        codes.add("D3119C-280-094");
        codes.add("D3119C-280-095");
        codes.add("D3119C-280-096");
        codes.add("D3119C-280-097");
        codes.add("D3119C-280-098");
        codes.add("D3119C-280-099");
        codes.add("D3119C-280-100");




        // D0920D- goes back to the short form and continues the numbering after the last C1646C-
        // value, from 307 to 316.
        codes.add("D0920D-307");
        codes.add("D0920D-308");
        codes.add("D0920D-309");
        codes.add("D0920D-310");
        codes.add("D0920D-311");
        codes.add("D0920D-312");
        codes.add("D0920D-313");
        codes.add("D0920D-314");
        codes.add("D0920D-315");
        codes.add("D0920D-316");


        // E1020E-, 317 to 331, 15 entries.
        codes.add("E1020E-317");
        codes.add("E1020E-318");
        codes.add("E1020E-319");
        codes.add("E1020E-320");
        codes.add("E1020E-321");
        codes.add("E1020E-322");
        codes.add("E1020E-323");
        codes.add("E1020E-324");
        codes.add("E1020E-325");
        codes.add("E1020E-326");
        codes.add("E1020E-327");
        codes.add("E1020E-328");
        codes.add("E1020E-329");
        codes.add("E1020E-330");
        codes.add("E1020E-331");



        // F2020F-, 332 to 356, 25 entries.
        codes.add("F2020F-332");
        codes.add("F2020F-333");
        codes.add("F2020F-334");
        codes.add("F2020F-335");
        codes.add("F2020F-336");
        codes.add("F2020F-337");
        codes.add("F2020F-338");
        codes.add("F2020F-339");
        codes.add("F2020F-340");
        codes.add("F2020F-341");
        codes.add("F2020F-342");
        codes.add("F2020F-343");
        codes.add("F2020F-344");
        codes.add("F2020F-345");
        codes.add("F2020F-346");
        codes.add("F2020F-347");
        codes.add("F2020F-348");
        codes.add("F2020F-349");
        codes.add("F2020F-350");
        codes.add("F2020F-351");
        codes.add("F2020F-352");
        codes.add("F2020F-353");
        codes.add("F2020F-354");
        codes.add("F2020F-355");
        codes.add("F2020F-356");



        // Two entries outside the prefix-and-number pattern. Each contains a space, and an input
        // only matches if it has that space exactly.
        codes.add("SMART-V1 W");
        codes.add("SMART-V2 B");


        // The last entry has yet another shape; like every other entry, it is accepted only when
        // the input equals it character for character.
        codes.add("https://www.vendor.example/unlock-app/");
    }

    /**
     * Delegates to ArrayList.contains, which compares with String.equals starting from the front
     * of the list. Matching is case-sensitive, leading or trailing spaces make a code fail, and
     * null returns false because no entry is null. For example "a1646a-005" is rejected while
     * "A1646A-005" is accepted. Each call is a linear scan over up to 462 entries.
     */
    public boolean isValid(String code) {
        return this.codes.contains(code);
    }
}
