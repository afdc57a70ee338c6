/*
 * Accepts a line only when the inherited EmptyLineValidator check passes and the line does not
 * begin with the configured comment prefix.
 */
package ru.torrario.util.io.validator;

import com.google.common.base.Preconditions;

import ru.torrario.util.core.StringUtil;

public class CommentedLineValidator extends EmptyLineValidator {

    private final String comment;

    public CommentedLineValidator(String comment) {
        // Fails with IllegalArgumentException when StringUtil.isEmpty reports the prefix empty.
        Preconditions.checkArgument(!StringUtil.isEmpty(comment), "Comment character can't be EMPTY or a NULL");
        this.comment = comment;
    }

    @Override
    public boolean isValidLine(String line) {
        return super.isValidLine(line) && !line.startsWith(comment);
    }
}
