/*
 * Renames TestNG results after their test case before the default listener records them. On every
 * success, failure, skip or partial-success callback it looks up the test descriptor for the
 * result. When one exists, it overwrites the result's private name field by reflection with the
 * descriptor's case name, then delegates to TestListenerAdapter.
 */
package ru.torrario.util.test.extension;

import java.lang.reflect.Field;

import org.testng.ITestResult;
import org.testng.TestListenerAdapter;

import ru.torrario.util.spring.util.ReflectionUtil;
import ru.torrario.util.test.ITestDescriptor;
import ru.torrario.util.test.support.TestHelper;

public class UniqueNameTestExecutionListener extends TestListenerAdapter {

    private static final String NAME_FIELD = "m_name";

    private void renameTest(ITestResult testResult) {
        ITestDescriptor testDescriptor = TestHelper.extractTestDescriptor(testResult);
        if (testDescriptor != null) {
            // The field is looked up on the result's runtime class; if it is absent or cannot be
            // set, the result keeps its original name and the callback still proceeds.
            Field nameField = ReflectionUtil.findField(testResult.getClass(), NAME_FIELD);
            if (nameField != null) {
                try {
                    ReflectionUtil.set(nameField, testResult, testDescriptor.getCaseName());
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    public void onTestSuccess(ITestResult tr) {
        renameTest(tr);
        super.onTestSuccess(tr);
    }

    @Override
    public void onTestFailure(ITestResult tr) {
        renameTest(tr);
        super.onTestFailure(tr);
    }

    @Override
    public void onTestSkipped(ITestResult tr) {
        renameTest(tr);
        super.onTestSkipped(tr);
    }

    @Override
    public void onTestFailedButWithinSuccessPercentage(ITestResult tr) {
        renameTest(tr);
        super.onTestFailedButWithinSuccessPercentage(tr);
    }
}
