/*
 * Declares a replaced element that can also paint itself through an ITextOutputDevice for its
 * block box.
 */
package org.xhtmlrenderer.pdf;

import javax.annotation.ParametersAreNonnullByDefault;

import org.xhtmlrenderer.extend.ReplacedElement;
import org.xhtmlrenderer.render.BlockBox;
import org.xhtmlrenderer.render.RenderingContext;

/**
 * The annotation marks every paint argument as non-null by default, so callers must not pass null.
 */
@ParametersAreNonnullByDefault
public interface ITextReplacedElement extends ReplacedElement {
    void paint(RenderingContext c, ITextOutputDevice outputDevice, BlockBox box);
}
