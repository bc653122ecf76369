package jp.co.telbetor.smartfactory.aop;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * commonモジュールが適用されたアプリケーションのコントローラ／サービス処理をフックした場合に 実行されるAOP定義クラス。
 */
@Aspect
@Component
public class LoggingAspect {

    /** ロガー */
    private static final Logger logger = LoggerFactory.getLogger(LoggingAspect.class);

    /**
     * Wraps every method in the controller and service packages and their subpackages. A Throwable
     * from the target goes straight to the caller without being logged here.
     */
    @Around("execution(* jp.co.telbetor.smartfactory.controller..*.*(..)) || execution(* jp.co.telbetor.smartfactory.service..*.*(..))")
    public Object around(ProceedingJoinPoint point) throws Throwable {
        // 処理結果
        Object obj = null;

        // 開始情報
        String methodName = getDetailMethodName(point);

        if (logger.isDebugEnabled()) {
            logger.debug("(around) Start : {}", methodName);
        }

        if (logger.isTraceEnabled()) {
            // 引数
            Object[] objArray = point.getArgs();
            if (objArray != null) {
                // Indexes start at 0 and follow the parameter order. A null argument is logged as
                // null.
                int no = 0;
                for (Object arg : objArray) {
                    String value = null;
                    if (arg != null) {
                        value = arg.toString();
                    }
                    logger.trace("(around) Parameter[{}] : {}", no, value);
                    no++;
                }
            }
        }

        // 本処理に制御を渡す
        obj = point.proceed();

        // 終了情報
        if (logger.isDebugEnabled()) {
            logger.debug("(around) End : {}", methodName);
        }

        // 戻り値
        if (logger.isTraceEnabled()) {
            // A null return value is not logged. Otherwise the value is printed field by field
            // through reflection rather than through its own toString.
            if (obj != null) {
                logger.trace("(around) Return value : {}", ReflectionToStringBuilder.toString(obj));
            }
        }

        return obj;
    }

    /**
     * メソッド名を取得する。
     * デバッグログが出力されない場合はnullを返す。
     * 
     * @param point ジョインポイント
     * @return メソッド名
     */
    private String getDetailMethodName(ProceedingJoinPoint point) {
        // Returns null when debug is off, which skips the string building and regex below.
        if (!logger.isDebugEnabled()) {
            return null;
        }
        String staticPart = point.getStaticPart().toLongString();
        // Strips the wrapper from the long form, e.g. "execution(public void a.B.c())" becomes
        // "public void a.B.c()". If the text does not match, it falls back to "a.B.c".
        Pattern p = Pattern.compile("execution\\((.+)\\)");
        Matcher m = p.matcher(staticPart);
        if (m.matches()) {
            return m.replaceFirst("$1");
        }
        Signature sig = point.getSignature();
        return sig.getDeclaringTypeName() + "." + sig.getName();
    }
}
