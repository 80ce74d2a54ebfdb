package org.branero.ui.gui;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.branero.model.ObjectStore;

/**
 * Within a LayeredImage there can be several {@link ImageLayer}s, that are
 * superimposed one above the other.<br>
 * Generally, LayeredImages can be used to configure background images or
 * buttons for components.<br>
 * The disk representation of a LayeredImage consists of an {@code .ci}-file
 * and 1-n image files in {@code .png}-format.<br>
 * Use the {@code store} method to store the image to disk.<br>
 * Use the {@code read} method to read an image from the classpath.<br>
 * 
 */
public class LayeredImage implements Serializable {
  /**
   * Serialized form is written by ObjectStore to .ci files; changing fields changes what read can
   * load.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Shared by all instances, keyed by the classpath path passed to read. Created lazily on the
   * first read and never cleared.
   */
  private static Map<String, LayeredImage> layeredImageCache;

  private String imageId;

  private Collection<ImageLayer> layers = new ArrayList<ImageLayer>();

  /**
   * Appends a new ImageLayer per template layer, so this image never shares layer objects with the
   * template. Call only while this image has no layers.
   */
  private void copyFrom(LayeredImage template) {
    imageId = template.imageId;

    for (ImageLayer templateLayer : template.layers) {
      ImageLayer newLayer = new ImageLayer();
      layers.add(newLayer);
      newLayer.copyFrom(templateLayer);
    }
  }

  public Collection<ImageLayer> getLayers() {
    return layers;
  }

  public void setLayers(Collection<ImageLayer> layers) {
    this.layers = layers;
  }

  public String getImageId() {
    return imageId;
  }

  public void setImageId(String imageId) {
    this.imageId = imageId;
  }

  /**
   * Layers are drawn at 0,0 in collection order, so later layers cover earlier ones. Returns null
   * when there are no layers.
   */
  public BufferedImage getBufferedImage() {
    BufferedImage base = null;
    Graphics graphics = null;
    for (ImageLayer layer : layers) {
      BufferedImage bufferedImage = layer.getTransformedBufferedImage();
      // TYPE_CUSTOM cannot be passed to the BufferedImage constructor, so such layers get an ARGB
      // canvas.
      int imageType = bufferedImage.getType();
      imageType = (imageType == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB
          : imageType);

      if (base == null) {
        base = new BufferedImage(bufferedImage.getWidth(),
            bufferedImage.getHeight(), imageType);
        graphics = base.getGraphics();
      } else if (base.getWidth() < bufferedImage.getWidth()
          || base.getHeight() < bufferedImage.getHeight()) {
        // The larger of both sizes in each dimension, so no layer drawn so far is cropped.
        BufferedImage newBase = new BufferedImage(Math.max(base.getWidth(), bufferedImage.getWidth()),
            Math.max(base.getHeight(), bufferedImage.getHeight()), imageType);
        graphics = newBase.getGraphics();
        graphics.drawImage(base, 0, 0, null);
        base = newBase;
      }

      if (graphics != null) {
        graphics.drawImage(bufferedImage, 0, 0, null);
      }
    }
    return base;
  }

  /**
   * Largest left+right glue over all layers, or 0 with no layers. For example, layers with glues
   * 5+7 and 10+0 give 12.
   */
  public int getMinimumWidth() {
    int width = 0;

    for (ImageLayer layer : layers) {
      int w = layer.getLeftGlue() + layer.getRightGlue();
      width = Math.max(width, w);
    }

    return width;
  }

  public int getMinimumHeight() {
    int height = 0;

    for (ImageLayer layer : layers) {
      int h = layer.getTopGlue() + layer.getBottomGlue();
      height = Math.max(height, h);
    }

    return height;
  }

  public boolean isScalable() {
    for (ImageLayer layer : layers) {
      if (layer.isHorizontalScaling() || layer.isVerticalScaling()
          || layer.isStretching()) {
        return true;
      }
    }
    return false;
  }

  public boolean isMoveable() {
    for (ImageLayer layer : layers) {
      if (layer.isMoving()) {
        return true;
      }
    }
    return false;
  }

  public boolean isHorizontalMoveable() {
    for (ImageLayer layer : layers) {
      if (layer.isHorizontalMoving()) {
        return true;
      }
    }
    return false;
  }

  public boolean isVerticalMoveable() {
    for (ImageLayer layer : layers) {
      if (layer.isVerticalMoving()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Each boundary getter returns the largest value over all layers, never less than 0.
   */
  public int getLeftMaximumBoundary() {
    int value = 0;
    for (ImageLayer layer : layers) {
      value = Math.max(value, layer.getLeftBoundary());
    }
    return value;
  }

  public int getTopMaximumBoundary() {
    int value = 0;
    for (ImageLayer layer : layers) {
      value = Math.max(value, layer.getTopBoundary());
    }
    return value;
  }

  public int getRightMaximumBoundary() {
    int value = 0;
    for (ImageLayer layer : layers) {
      value = Math.max(value, layer.getRightBoundary());
    }
    return value;
  }

  public int getBottomMaximumBoundary() {
    int value = 0;
    for (ImageLayer layer : layers) {
      value = Math.max(value, layer.getBottomBoundary());
    }
    return value;
  }

  /**
   * Stores the LayeredImage into the specified directory.
   * 
   * @param dir
   *          where the LayeredImage should be stored.
   * @throws IOException
   *           thrown if an IO-Error occurs, or if the directory can not be
   *           created if it does not already exist.
   */
  public void store(File dir) throws IOException {
    // A null dir is allowed; files then resolve against the working directory.
    if (dir != null && !dir.exists()) {
      if (!dir.mkdirs()) {
        throw new IOException("unable to create dir " + dir);
      }
    }

    Collection<ImageLayer> componentImageLayers = getLayers();
    for (ImageLayer componentImageLayer : componentImageLayers) {
      // File names must be set before writing, because the .ci file written below records them.
      // Pattern: imageId_layerId.png.
      componentImageLayer.setImageFileName(getImageId() + "_"
          + componentImageLayer.getLayerId() + ".png");
      componentImageLayer.writeImage(dir);
    }

    File ciFile = new File(dir, getComponentImageFileName());
    BufferedWriter bw = new BufferedWriter(new FileWriter(ciFile));
    ObjectStore.writeObject(this, bw);
    bw.close();
  }

  public String getComponentImageFileName() {
    return getImageId() + ".ci";
  }

  /**
   * Reads a LayeredImage from the classpath.<br>
   * 
   * @param componentImageFilePathInClasspath
   *          the classpath of the {@code .ci}-file. (The {@code .ci}-file
   *          and the associated image-files are expected to be in the same
   *          directory!)
   * @return the LayeredImage.
   * @throws IOException
   * @throws IllegalAccessException
   * @throws ClassNotFoundException
   * @throws InstantiationException
   * @throws NoSuchMethodException
   * @throws InvocationTargetException
   */
  public static LayeredImage read(String componentImageFilePathInClasspath)
      throws IOException, IllegalAccessException, ClassNotFoundException,
      InstantiationException, NoSuchMethodException, InvocationTargetException {
    // A cache hit returns a fresh LayeredImage with its own layer objects. On a miss, the object
    // returned is the same one stored in the cache.
    if (layeredImageCache == null) {
      layeredImageCache = new HashMap<String, LayeredImage>();
    }

    LayeredImage cachedImage = layeredImageCache
        .get(componentImageFilePathInClasspath);
    if (cachedImage != null) {
      LayeredImage ret = new LayeredImage();
      ret.copyFrom(cachedImage);
      return ret;
    }

    // The leading slash resolves the path from the classpath root rather than this class's
    // package.
    InputStream is = LayeredImage.class
        .getResourceAsStream("/" + componentImageFilePathInClasspath);
    if (is == null) {
      throw new IllegalArgumentException("The resource '"
          + componentImageFilePathInClasspath + "' does not exist in classpath.");
    }
    BufferedReader br = new BufferedReader(new InputStreamReader(is,
        Charset.forName("UTF-8")));
    LayeredImage ret = (LayeredImage) ObjectStore.readObject(br);

    // Images are looked up beside the .ci file. For example, "img/knob.ci" gives directory "img/",
    // and "knob.ci" at the classpath root gives "".
    int pathEnd = componentImageFilePathInClasspath.lastIndexOf('/');
    String imageDirPathInClasspath = "";
    if (pathEnd >= 0) {
      imageDirPathInClasspath = componentImageFilePathInClasspath.substring(0,
          pathEnd + 1);
    }
    Collection<ImageLayer> layers = ret.getLayers();
    for (ImageLayer componentImageLayer : layers) {
      String imageFileName = componentImageLayer.getImageFileName();
      String imageFilePathInClasspath = imageDirPathInClasspath
          + imageFileName;
      InputStream imageIs = LayeredImage.class.getResourceAsStream("/"
          + imageFilePathInClasspath);
      if (imageIs == null) {
        throw new IllegalArgumentException("The resource '"
            + imageFilePathInClasspath + "' does not exist in classpath.");
      }
      componentImageLayer.setBufferedImage(ImageIO.read(imageIs));
    }

    // Cached only after every layer image has loaded, so a failing read leaves no entry.
    layeredImageCache.put(componentImageFilePathInClasspath, ret);

    return ret;
  }

}
