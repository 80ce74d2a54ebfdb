/*
 * Describes one image layer and renders it: a source image with glue margins for nine-slice
 * stretching, movement boundaries, scaling and rotation flags, and three optional affine
 * transforms set by the caller. getTransformedBufferedImage first stretches the image to the
 * component size when any glue is positive, then applies scale, rotation and translation in one
 * pass onto a canvas at least as large as the component. Only the descriptive fields are
 * serialized; the image, transforms and component size are transient, so the image has to be set
 * again after deserialization before rendering.
 */
package org.branero.ui.gui;

import java.awt.Graphics;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import javax.imageio.ImageIO;

public class ImageLayer implements Serializable { 
	private static final long serialVersionUID = 1L;
	private String layerId;
	private String imageFileName;
	private boolean rotation;
	private boolean horizontalScaling;
	private boolean verticalScaling;
	/**
	 * Glue values are pixel widths of the border strips kept at their own size while the centre is
	 * stretched; only positive values switch stretching on.
	 */
	private int leftGlue;
	private int rightGlue;
	private int topGlue;
	private int bottomGlue;
	/**
	 * Boundaries are only tested for being positive here, to derive the moving flags.
	 */
	private int leftBoundary;
	private int rightBoundary;
	private int topBoundary;
	private int bottomBoundary;
	private int relativePositionX;
	private int relativePositionY;
	/**
	 * Transient, so after deserialization this is null and the component size is zero until set
	 * again.
	 */
	private transient BufferedImage bufferedImage;
	private transient AffineTransform rotationAffineTransform;
	private transient AffineTransform scaleAffineTransform;
	private transient AffineTransform translationAffineTransform;
	
	/** The width of the parent component the image layer belongs to. This is only needed when stretching is enabled ({@link ImageLayer#isStretching()}) */
	private transient double componentWidth;

	/** The height of the parent component the image layer belongs to. This is only needed when stretching is enabled ({@link ImageLayer#isStretching()}) */
	private transient double componentHeight;

	/**
	 * Returns the buffered image including all transformations. Do not modify it after calling this method!
	 * @return the image with applied transformations (scaling, rotation, translation, ...) as bufferedImage.
	 */
	BufferedImage getTransformedBufferedImage() {
		BufferedImage image = getBufferedImage();
		
		// Without any attribute the source image object itself is returned, not a copy.
		if(!hasAttributes()) {
			return image;
		}

		if(isStretching()) {
			image = stretchImage(image);
		}

		// concatenate multiplies on the right, so the result is scale times rotation times
		// translation and a point is translated first, then rotated, then scaled.
		AffineTransform at = new AffineTransform();
		if(scaleAffineTransform != null) {
			at.concatenate(scaleAffineTransform);
		}

		if(rotationAffineTransform != null) {
			at.concatenate(rotationAffineTransform);
		}

		if(translationAffineTransform != null) {
			at.concatenate(translationAffineTransform);
		}

		// The canvas is the larger of image and component in each axis, truncated to int; for
		// example, an image of 100 by 40 and a component of 120.7 by 30 give a 120 by 40 canvas,
		// and pixels the transform leaves uncovered keep the new image's zero value.
		int resultWidth = (int) Math.max(image.getWidth(), componentWidth);
		int resultHeight = (int) Math.max(image.getHeight(), componentHeight);

		image = transformImage(image, resultWidth, resultHeight, at);
		return image;
	}


	/**
	 * Nine-slice style stretch. The corners are copied at their own size, the glue margins between
	 * them are stretched along with the inner strip, and the inner strip is scaled to fill the
	 * component. Example: width 100, leftGlue 10, rightGlue 20 and
	 * componentWidth 300 give a strip 70 wide scaled onto x 10..280, with the right border drawn
	 * at x 280.
	 */
	private BufferedImage stretchImage(BufferedImage bufferedImage) {
		int origWidth = bufferedImage.getWidth();
		int origHeight = bufferedImage.getHeight();

		// If either component dimension is zero, both fields are overwritten with the image size,
		// so this also changes the layer's stored component size.
		if(componentWidth == 0 || componentHeight == 0) {
			componentWidth = bufferedImage.getWidth();
			componentHeight = bufferedImage.getHeight();
		}
		int compWidth = (int) componentWidth;
		int compHeight = (int) componentHeight;

		// With no horizontal glue the width is not stretched, even when the component is wider;
		// the vertical check below does the same for height.
		if(leftGlue == 0 && rightGlue == 0) { 
			compWidth = origWidth;
		}
		if(topGlue == 0 && bottomGlue == 0) { 
			compHeight = origHeight;
		}
		
		// getSubimage needs a non-empty area inside the image, so left plus right glue must stay
		// below the width and top plus bottom glue below the height.
		BufferedImage stretchImage = bufferedImage.getSubimage(leftGlue,topGlue,origWidth-rightGlue-leftGlue,origHeight-bottomGlue-topGlue);
		int stretchImageWidth = origWidth-rightGlue-leftGlue;
		int stretchImageHeight = origHeight-bottomGlue-topGlue;
		int stretchRightEndPosition = compWidth-rightGlue;
		int stretchBottomEndPosition = compHeight-bottomGlue;
		
		int imageType = bufferedImage.getType();
		// The BufferedImage constructor rejects TYPE_CUSTOM, so such images are composed as ARGB.
		imageType = imageType == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : imageType;
		BufferedImage compositeImage = new BufferedImage(compWidth,compHeight,imageType);
		Graphics graphics = compositeImage.getGraphics();
		
		// draw the stretch part
		graphics.drawImage(stretchImage, leftGlue,topGlue,Math.max(stretchRightEndPosition,leftGlue), Math.max(stretchBottomEndPosition, topGlue), 0, 0, stretchImageWidth, stretchImageHeight, null);

		// draw left border, beside the stretch part and stretched like it
		if(leftGlue > 0) {
			// The left strip is scaled to the same vertical span as the centre; the Math.max keeps
			// the lower edge from rising above topGlue when the component is smaller than the
			// glue.
			graphics.drawImage(bufferedImage, 0, topGlue, leftGlue, Math.max(stretchBottomEndPosition, topGlue), 0, topGlue, leftGlue, origHeight-bottomGlue, null);
		}
		
		// draw right border
		if(rightGlue > 0) {
			// The right strip starts where the stretched centre ends and runs to the composite's
			// right edge.
			graphics.drawImage(bufferedImage, stretchRightEndPosition, topGlue, compWidth, Math.max(stretchBottomEndPosition, topGlue), origWidth-rightGlue, topGlue, origWidth, origHeight-bottomGlue, null);
		}

		// draw top border: the corners at their own size, the part between them stretched
		if(topGlue > 0) {
			// Top-left corner, copied one to one.
			graphics.drawImage(bufferedImage, 0, 0, leftGlue, topGlue, 0, 0, leftGlue, topGlue, null);
			graphics.drawImage(bufferedImage, leftGlue, 0, Math.max(stretchRightEndPosition, leftGlue), topGlue, leftGlue, 0, origWidth-rightGlue, topGlue, null);
			graphics.drawImage(bufferedImage, stretchRightEndPosition, 0, compWidth, topGlue, origWidth-rightGlue, 0, origWidth, topGlue, null);
		}
		
		// draw bottom border
		if(bottomGlue > 0) {
			graphics.drawImage(bufferedImage, 0, stretchBottomEndPosition, leftGlue, compHeight, 0, origHeight-bottomGlue, leftGlue, origHeight, null);
			graphics.drawImage(bufferedImage, leftGlue, stretchBottomEndPosition, Math.max(stretchRightEndPosition, leftGlue), compHeight, leftGlue, origHeight-bottomGlue, origWidth-rightGlue, origHeight, null);
			// Bottom-right corner, placed so it ends exactly at the composite's bottom-right edge.
			graphics.drawImage(bufferedImage, stretchRightEndPosition, stretchBottomEndPosition, compWidth, compHeight, origWidth-rightGlue, origHeight-bottomGlue, origWidth, origHeight, null);
		}
		
		bufferedImage = compositeImage;
		return bufferedImage;
	}


	/**
	 * With only the quality rendering hint given, the op interpolates bilinearly; anything the
	 * transform moves outside the target bounds is clipped.
	 */
	private static BufferedImage transformImage(BufferedImage bufferedImage, int newWidth, int newHeight, AffineTransform at) {
		int imageType = bufferedImage.getType();
		imageType = imageType == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : imageType;
		BufferedImage targetImage = new BufferedImage(newWidth, newHeight, imageType);
		AffineTransformOp op = new AffineTransformOp(at, new RenderingHints(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY));
		op.filter(bufferedImage, targetImage);
		return targetImage;
	}

	/**
	 * Copies the persisted fields and shares the template's image reference; the three transforms
	 * and the component size keep this layer's current values.
	 */
	void copyFrom(ImageLayer template) {
		this.layerId = template.layerId;
		this.imageFileName = template.imageFileName;
		this.rotation = template.rotation;
		this.horizontalScaling = template.horizontalScaling;
		this.verticalScaling = template.verticalScaling;
		this.leftGlue = template.leftGlue;
		this.rightGlue = template.rightGlue;
		this.topGlue = template.topGlue;
		this.bottomGlue = template.bottomGlue;
		this.leftBoundary = template.leftBoundary;
		this.rightBoundary = template.rightBoundary;
		this.topBoundary = template.topBoundary;
		this.relativePositionX = template.relativePositionX;
		this.relativePositionY = template.relativePositionY;
		this.bottomBoundary = template.bottomBoundary;
		bufferedImage = template.bufferedImage;
	}
	
	/**
	 * Writes the bufferedImage of this ImageLayer as PNG into the given directory, using the image file name.
	 * @param dir The directory to write the image file to.
	 * @throws IOException if an error occurs during writing.
	 */
	public void writeImage(File dir) throws IOException {
		// Both checks throw before any file is opened.
		if(bufferedImage == null) {
			throw new IllegalStateException("bufferedImage is null");
		}
		if(imageFileName == null) {
			throw new IllegalStateException("imageFileName is null");
		}
		// The file is named by imageFileName as given, without adding an extension.
		ImageIO.write(bufferedImage, "PNG", new File(dir, imageFileName));
	}

	public boolean hasAttributes() {
		// Any flag is enough; for example, leftGlue 5 alone makes isStretching and hence this
		// true.
		return isHorizontalScaling() || isVerticalScaling() || isRotation() || isStretching() || isMoving();
	}

	public boolean isStretching() {
		// Only positive values count, so zero or negative glue means no stretching.
		return getLeftGlue() > 0 || getRightGlue() > 0 || getTopGlue() > 0 || getBottomGlue() > 0;
	}
	
	public boolean isHorizontalMoving() {
		// As with glue, only positive boundaries count as movement.
		return leftBoundary > 0 || rightBoundary > 0;
	}
	
	public boolean isVerticalMoving() {
		return topBoundary > 0 || bottomBoundary > 0;
	}
	
	public boolean isMoving() {
		return isHorizontalMoving() || isVerticalMoving();
	}

	AffineTransform getRotationAffineTransform() {
		return rotationAffineTransform;
	}

	void setRotationAffineTransform(AffineTransform rotationAffineTransform) {
		this.rotationAffineTransform = rotationAffineTransform;
	}

	AffineTransform getScaleAffineTransform() {
		return scaleAffineTransform;
	}

	void setScaleAffineTransform(AffineTransform scaleAffineTransform) {
		this.scaleAffineTransform = scaleAffineTransform;
	}

	AffineTransform getTranslationAffineTransform() {
		return translationAffineTransform;
	}

	void setTranslationAffineTransform(
			AffineTransform translationAffineTransform) {
		this.translationAffineTransform = translationAffineTransform;
	}

	public boolean isRotation() {
		return rotation;
	}

	public void setRotation(boolean rotation) {
		this.rotation = rotation;
	}

	public String getImageFileName() {
		return imageFileName;
	}

	public void setImageFileName(String imageFileName) {
		this.imageFileName = imageFileName;
	}
	
	public BufferedImage getBufferedImage() {
		return bufferedImage;
	}

	public void setBufferedImage(BufferedImage bufferedImage) {
		this.bufferedImage = bufferedImage;
	}

	public String getLayerId() {
		return layerId;
	}

	public void setLayerId(String layerId) {
		this.layerId = layerId;
	}

	public boolean isHorizontalScaling() {
		return horizontalScaling;
	}

	public void setHorizontalScaling(boolean horizontalScaling) {
		this.horizontalScaling = horizontalScaling;
	}

	public boolean isVerticalScaling() {
		return verticalScaling;
	}

	public void setVerticalScaling(boolean verticalScaling) {
		this.verticalScaling = verticalScaling;
	}

	public int getLeftGlue() {
		return leftGlue;
	}

	public void setLeftGlue(int leftGlued) {
		this.leftGlue = leftGlued;
	}

	public int getRightGlue() {
		return rightGlue;
	}

	public void setRightGlue(int rightGlued) {
		this.rightGlue = rightGlued;
	}

	public double getComponentHeight() {
		return componentHeight;
	}

	public void setComponentHeight(double componentHeight) {
		this.componentHeight = componentHeight;
	}

	public double getComponentWidth() {
		return componentWidth;
	}

	public void setComponentWidth(double componentWidth) {
		this.componentWidth = componentWidth;
	}

	public int getTopGlue() {
		return topGlue;
	}

	public void setTopGlue(int topGlue) {
		this.topGlue = topGlue;
	}

	public int getBottomGlue() {
		return bottomGlue;
	}

	public void setBottomGlue(int bottomGlue) {
		this.bottomGlue = bottomGlue;
	}

	public int getLeftBoundary() {
		return leftBoundary;
	}

	public void setLeftBoundary(int leftBoundary) {
		this.leftBoundary = leftBoundary;
	}

	public int getRightBoundary() {
		return rightBoundary;
	}

	public void setRightBoundary(int rightBoundary) {
		this.rightBoundary = rightBoundary;
	}

	public int getTopBoundary() {
		return topBoundary;
	}

	public void setTopBoundary(int topBoundary) {
		this.topBoundary = topBoundary;
	}

	public int getBottomBoundary() {
		return bottomBoundary;
	}

	public void setBottomBoundary(int bottomBoundary) {
		this.bottomBoundary = bottomBoundary;
	}

	public int getRelativePositionX() {
		return relativePositionX;
	}

	public void setRelativePositionX(int relativePositionX) {
		this.relativePositionX = relativePositionX;
	}

	public int getRelativePositionY() {
		return relativePositionY;
	}

	public void setRelativePositionY(int relativePositionY) {
		this.relativePositionY = relativePositionY;
	}
}
