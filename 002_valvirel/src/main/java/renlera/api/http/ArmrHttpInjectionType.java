package renlera.api.http;

/**
 * What an injection feature protects: xss(html) or header-injection().
 */
public enum ArmrHttpInjectionType {
    HTML, HEADER
}
