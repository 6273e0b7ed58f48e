/*
 * Builds a Java 3D scene for viewing model parts. createCanvas lazily creates the universe,
 * lights, mouse control and scene graph, and it must run before loadModelDatas, clearScene or
 * loadTexture, which use modelGroup, appearance and textureStates created there. The graph is
 * rootGroup → scaleGroup → rotationGroup → modelGroup, plus a background. All loaded models share
 * one Appearance, so a texture set on unit 0 shows on every model. destroy detaches the root and
 * releases the universe.
 */
package calvevex.filedesc;

import com.sun.j3d.utils.behaviors.vp.OrbitBehavior;
import com.sun.j3d.utils.image.TextureLoader;
import com.sun.j3d.utils.universe.PlatformGeometry;
import com.sun.j3d.utils.universe.SimpleUniverse;
import com.sun.j3d.utils.universe.ViewingPlatform;

import java.awt.GraphicsConfiguration;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.media.j3d.Alpha;
import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Material;
import javax.media.j3d.RotationInterpolator;
import javax.media.j3d.Texture;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.TextureUnitState;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Color4f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

/**
 * 3D视图显示
 * 
 */
public class N2kModelRender {

	/**
	 * Controls both the orbit mouse behavior and the automatic spin. Only when it is true is
	 * rotationGroup, and with it modelGroup, attached under scaleGroup.
	 */
	private boolean interactive = true; // 是否支持鼠标交互

	// 3D宇宙
	private SimpleUniverse universe = null;

	// 容纳三维图形内容的根结点
	private BranchGroup rootGroup = null;

	// 画布
	private Canvas3D canvas = null;

	// --1-- 缩放和移动
	private TransformGroup scaleGroup = null;

	// --2-- 平移和旋转
	private TransformGroup rotationGroup = null;

	// 背景
	private Background background = null;
	// 动画，模型旋转
	private Alpha alpha;
	// 三维模型组
	private BranchGroup modelGroup = null;

	// 模型的外观属性
	private Appearance appearance = null;

	/**
	 * Two units are created, but only unit 0 ever receives a texture.
	 */
	private TextureUnitState[] textureStates = null;	// 纹理单元，如果渲染效果有问题可以使用多重纹理

	/**
	 * 将纹理应用到模型上 (暂时就一层)
	 * 
	 * @param textpic
	 */
	public void loadTexture(BufferedImage textpic) {

		// 载入纹理
		if (textpic != null) {

			// A null image is ignored. textureStates exists only after createCanvas, and the
			// ALLOW_STATE_WRITE capability set there is what lets a live unit take a new texture.
			TextureLoader loader = new TextureLoader(textpic);
			Texture texture = loader.getTexture();

			// 纹理属性及贴图方式：重复
			texture.setBoundaryModeS(Texture.WRAP);
			// WRAP repeats the image for UVs outside [0, 1]. MODULATE below multiplies the texel
			// by the lit material color.
			texture.setBoundaryModeT(Texture.WRAP);

			texture.setBoundaryColor(new Color4f(0.0f, 1.0f, 0.0f, 0.0f));

			TextureAttributes texAttr = new TextureAttributes();
			texAttr.setTextureMode(TextureAttributes.MODULATE);

			// 纹理应用到第一个纹理单元
			textureStates[0].setTexture(texture);
			textureStates[0].setTextureAttributes(texAttr);
		}

	}

	/**
	 * 动画停止和开始
	 * 
	 * @param flag
	 */
	public void rotationModels(boolean flag) {
		// alpha is null until the scene has been created, so calls before createCanvas do nothing.
		if (alpha == null)
			return;
		if (flag) {
			alpha.resume();
		} else {
			alpha.pause();
		}
	}

	/**
	 * 加载单个model
	 * @param iff
	 * @param model
	 * @param textures
	 */
	public void loadModelData(BaseIffFile iff, N2k3DModelPart model, BufferedImage... textures) throws IOException {
		
		this.loadModelDatas(iff, new N2k3DModelPart[] { model }, textures);
	}
	
	/**
	 * 将模型插入渲染顶点 和 面 集合 主要函数
	 */
	public void loadModelDatas(BaseIffFile iff, N2k3DModelPart[] models, BufferedImage... textures) throws IOException {

		// 如果已经渲染物体了，那么清理已经渲染的物体。
		modelGroup.removeAllChildren();
		
		// 依据模型信息，装载该心模型
		N2kModelLoader nl = new N2kModelLoader();
		// The loader receives the shared appearance, which is how a later loadTexture reaches
		// these models.
		BranchGroup node = nl.load(iff, models, appearance);

		// ALLOW_DETACH must be set before the node goes live, so that a later removeAllChildren on
		// modelGroup can detach it.
		if (node != null) {
			// 允许子图形结点被分离
			node.setCapability(BranchGroup.ALLOW_DETACH);
			// 添加到模型组上
			modelGroup.addChild(node);
		}

		// Only the first image is used, and it is applied after the model is added.
		if (textures.length > 0)
			loadTexture(textures[0]);

	}

	/**
	 * 清理models
	 */
	public void clearScene() {
		// 所有模型
		modelGroup.removeAllChildren();
	}

	/**
	 * 注销资源
	 */
	public void destroy() {
		// The null check makes a second call a no-op; after it, universe is null, so createCanvas
		// builds a fresh scene.
		if (rootGroup != null) {
			universe.getLocale().removeBranchGraph(rootGroup);
			universe.cleanup();
			universe = null;
			rootGroup = null;
		}
	}

	public Canvas3D createCanvas() {
		// Repeated calls return the same canvas without rebuilding the scene.
		if (universe == null) {
			this.createScene();
		}

		return canvas;
	}

	private void createScene() {

		// 创建一个2D绘图面板（画布）用于显示3D图形内容
		GraphicsConfiguration config = SimpleUniverse.getPreferredConfiguration();
		canvas = new Canvas3D(config);

		universe = new SimpleUniverse(canvas);

		// 创建包围区域，是为灯光、行为和声音定义作用范围
		BoundingSphere bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 100.0);

		// 初始化观察平台，并在平台几何图形上设置灯光
		ViewingPlatform viewingPlatform = universe.getViewingPlatform();
		PlatformGeometry pg = new PlatformGeometry();

		// The lights hang on the platform geometry, so they move with the viewer. A dim ambient
		// light and two directional lights shining in opposite directions, one orange and one
		// white, act within a sphere of radius 100.
		Color3f lightColor = new Color3f(0.1f, 0.1f, 0.1f);
		AmbientLight ambientLight = new AmbientLight(lightColor);
		ambientLight.setInfluencingBounds(bounds);
		pg.addChild(ambientLight);

		Color3f directionalColor1 = new Color3f(1.0f, 0.7f, 0.0f); // 模拟夕阳光效果
		Vector3f directionalDirection1 = new Vector3f(1.0f, 1.0f, 1.0f);
		Color3f directionalColor2 = new Color3f(1.0f, 1.0f, 1.0f);
		Vector3f directionalDirection2 = new Vector3f(-1.0f, -1.0f, -1.0f);
		DirectionalLight directionalLight1 = new DirectionalLight(directionalColor1, directionalDirection1);
		directionalLight1.setInfluencingBounds(bounds);
		pg.addChild(directionalLight1);
		DirectionalLight directionalLight2 = new DirectionalLight(directionalColor2, directionalDirection2);
		directionalLight2.setInfluencingBounds(bounds);
		pg.addChild(directionalLight2);
		viewingPlatform.setPlatformGeometry(pg);

		// 微调观察点，使场景在视野中的位置更合适
		viewingPlatform.setNominalViewingTransform();

		if (interactive) {// 增加鼠标操作支持
			// REVERSE_ALL inverts the mouse directions for rotate, translate and zoom.
			OrbitBehavior orbit = new OrbitBehavior(canvas, OrbitBehavior.REVERSE_ALL);
			orbit.setSchedulingBounds(bounds);
			viewingPlatform.setViewPlatformBehavior(orbit);
		}

		// 当动画效果有系统停滞时，可适当降低每秒帧数值
		universe.getViewer().getView().setMinimumFrameCycleTime(5);

		this.createSceneNodes();
	}

	/**
	 * 创建场景图结点
	 */
	private void createSceneNodes() {
		// 将要加入到一个BranchGroup的任何对象应该在创建的时刻设置所有的CAPABILITY位
		// ，一旦已加入到一个BranchGroup就不再改变它

		// 创建场景分支组，是容纳所有内容的根结点
		rootGroup = new BranchGroup();
		// 允许 destroy 时从宇宙中分离
		rootGroup.setCapability(BranchGroup.ALLOW_DETACH);

		// --1-- SCALE对场景进行缩放和平移变换
		// 创建TransformGroup结点
		scaleGroup = new TransformGroup();
		// Shrinks the whole model to 70 percent.
		Transform3D scaleTransform3D = new Transform3D();
		// 设置三维变换
		scaleTransform3D.setScale(0.7);
		scaleGroup.setTransform(scaleTransform3D);

		// 初始化纹理
		appearance = new Appearance();
		textureStates = new TextureUnitState[2];	//纹理单元，如果渲染效果有问题可以使用多重纹理
		
		TextureAttributes texAttr = new TextureAttributes();
		texAttr.setTextureMode(TextureAttributes.MODULATE);
		
		textureStates[0] = new TextureUnitState();
		// 设置能力
		textureStates[0].setCapability(TextureUnitState.ALLOW_STATE_WRITE);
		/*
		 * ALLOW_ENABLE_READ Indicates this TextureUnitState object allows reading of the texture unit state's enable flag. ALLOW_ENABLE_WRITE Indicates this TextureUnitState
		 * object allows writing of the texture unit state's enable flag. ALLOW_STATE_READ Indicates this TextureUnitState object allows reading of the texture unit state's state
		 * value. ALLOW_STATE_WRITE Indicates this TextureUnitState object allows writing of the texture unit state's state value.
		 * 
		 */
		
		textureStates[1] = new TextureUnitState();
		// 设置能力
		textureStates[1].setCapability(TextureUnitState.ALLOW_STATE_WRITE);
		
		Material material = new Material();
		// 模型的外观属性
		appearance.setMaterial(material);
		appearance.setTextureUnitState(textureStates);

		// --2-- ROTATION，让模型朝不同方向转动
		rotationGroup = new TransformGroup();
		// 设置能力使其在模型运行过程中可读写
		rotationGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		rotationGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);

		// 所有模型
		modelGroup = new BranchGroup();
		// These capabilities let models be added and removed after modelGroup is live and
		// compiled.
		modelGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		modelGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		modelGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		modelGroup.setCapability(BranchGroup.ALLOW_PARENT_READ);

		rotationGroup.addChild(modelGroup);

		// 创建包围球，它是动画范围的边界
		BoundingSphere bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 100.0);

		// 创建动画并设置动画的作用范围
		if (interactive) {

			// 设计一个行为来捕获旋转变换，然后使用alpha产生所需的旋转量
			Transform3D axis_ROTATION = new Transform3D();

			// ROTATION
			alpha = new Alpha(-1, Alpha.INCREASING_ENABLE, 0, 0, 4000L, 0, 0, 0, 0, 0);
			// 这里对三维空间的某坐标轴设计旋转，它也是一个行为RotationInterpolator
			RotationInterpolator rotationInterpolator = new RotationInterpolator(alpha, rotationGroup, axis_ROTATION, 0.0f, (float) Math.PI * 2.0f);
			rotationInterpolator.setSchedulingBounds(bounds);
			rotationGroup.addChild(rotationInterpolator);
			// ROTATION组到scaleGROUP
			scaleGroup.addChild(rotationGroup);
		}

		// RESULT组到根部
		rootGroup.addChild(scaleGroup);

		// --4-- 背景
		Color3f bgColor = new Color3f(0.05f, 0.05f, 0.5f);
		background = new Background(bgColor);
		// The background shows only while the view is inside the 100-unit sphere.
		background.setApplicationBounds(bounds);
		rootGroup.addChild(background);

		// model初始化
		modelGroup.compile();
		// 对场景图进行优化编译，使其适于快速生成
		rootGroup.compile();
		// 将场景图与SimpleUnivese关联起来,这一步会使场景图直接生成相应对象图并可显示
		universe.addBranchGraph(rootGroup);
	}
}
