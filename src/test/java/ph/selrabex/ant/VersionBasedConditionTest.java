/*
 * Tests VersionBasedCondition in two ways: directly, through its setters and eval, and as an Ant
 * typedef inside a parsed build file. The cases cover comparisons of delimiter-separated versions,
 * what happens when no operation is set, and the exact BuildException messages for missing or
 * unknown settings.
 */
package ph.selrabex.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VersionBasedConditionTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Uses '.' as the delimiter. A null operation is passed on unchanged.
     */
    private static boolean eval(String target, String operation, String value) {
        VersionBasedCondition condition = new VersionBasedCondition('.');
        condition.setTarget(target);
        condition.setOperation(operation);
        condition.setValue(value);
        return condition.eval();
    }

    @Test
    public void worksAsAConditionInABuildFile() throws Exception {
        // Ant's condition task sets its property to "true" only when the nested condition holds.
        // So newer is set and older stays unset, which getProperty reports as null.
        File build = tmp.newFile("build.xml");
        Files.write(build.toPath(), ("<project default='check'>"
            + "<typedef name='version' classname='ph.selrabex.ant.VersionBasedCondition'/>"
            + "<target name='check'>"
            + "<condition property='newer'><version target='2.0' operation='gt' value='1.9' delimiter='.'/></condition>"
            + "<condition property='older'><version target='1.9' operation='gt' value='2.0' delimiter='.'/></condition>"
            + "</target></project>").getBytes("UTF-8"));
        Project project = new Project();
        // init must come before configureProject, which parses build.xml and runs the typedef.
        project.init();
        ProjectHelper.configureProject(project, build);
        project.executeTarget("check");
        assertEquals("true", project.getProperty("newer"));
        assertEquals(null, project.getProperty("older"));
    }

    @Test
    public void holdsForTheDocumentedExamples() {
        // Each string is "target operation value" and must hold. Parts compare as numbers: "1.9 lt
        // 1.10" holds because 9 < 10. A longer version with an equal prefix ranks higher, so
        // "1.1.1 gt 1.1". A letter part ranks below a numeric one: "1.1 gt B" and "1.B gt B".
        String[] examples = {
            "9 eq 9", "1.1 eq 1.1",
            "9 ne A", "10 ne 9", "1.1 ne 1.0",
            "1.1 ge 1.1", "1.1.1 ge 1.1", "1.2 ge 1.1", "1.1.1.1 ge 1.1.1", "2.0 ge 1.9", "1.1 ge B", "1.B ge B",
            "1.1.1 gt 1.1", "1.2 gt 1.1", "1.1.1.1 gt 1.1.1", "2.0 gt 1.9", "1.1 gt B", "1.B gt B",
            "1.1 le 1.1", "1.1 le 1.1.1", "1.1 le 1.2", "1.1.1 le 1.1.1.1", "1.9 le 2.0", "B le 1.1", "B le 1.B",
            "1.1 lt 1.1.1", "1.1 lt 1.2", "1.1.1 lt 1.1.1.1", "1.9 lt 2.0", "B lt 1.1", "B lt 1.B",
            "1.10 ge 1.1", "1.20 gt 1.10", "1.9 lt 1.10"};
        for (String example : examples) {
            // Splitting on one space gives target, operation and value, in that order.
            String[] part = example.split(" ");
            assertTrue(example, eval(part[0], part[1], part[2]));
        }
        // "1.1 ge 1.10" is false because 1 < 10 part by part. "1.1 gt 1.1.1" is false because the
        // shorter version ranks lower.
        String[] counterExamples = {"1.1 eq 1.0", "1.1 ne 1.1", "1.1 gt 1.1", "1.1 gt 1.1.1", "1.1 lt 1.1", "2.0 le 1.9", "1.1 ge 1.10"};
        for (String example : counterExamples) {
            String[] part = example.split(" ");
            assertFalse(example, eval(part[0], part[1], part[2]));
        }
        // With no operation set, eval compares for equality.
        assertTrue("no operation means eq", eval("1.1", null, "1.1"));
        assertFalse("no operation means eq", eval("1.1", null, "1.2"));
    }

    @Test
    public void refusesMissingOrUnknownSettings() {
        // The no-argument constructor leaves the delimiter unset. It is used only for case 0,
        // where target and value are both set, so the delimiter is the one thing missing.
        VersionBasedCondition noDelimiter = new VersionBasedCondition();
        noDelimiter.setTarget("1");
        noDelimiter.setValue("1");
        String[][] cases = {{"1", "1", "eq"}, {null, "1", "eq"}, {"1", null, "eq"}, {"1", "1", "about"}};
        // Paired by index with cases: each message is the one eval must give for that row.
        String[] messages = {"No delimiter set", "No target version set", "No value set", "Unknown operation: about"};
        for (int i = 0; i < cases.length; i++) {
            // Rows 1 to 3 have a delimiter, so each fails only on its null target, null value or
            // unknown operation.
            VersionBasedCondition condition = i == 0 ? noDelimiter : new VersionBasedCondition('.');
            condition.setTarget(cases[i][0]);
            condition.setValue(cases[i][1]);
            condition.setOperation(cases[i][2]);
            // fail throws an AssertionError, not a BuildException, so the catch cannot swallow a
            // missing exception.
            try {
                condition.eval();
                fail(messages[i]);
            } catch (BuildException expected) {
                assertEquals(messages[i], expected.getMessage());
            }
        }
    }
}
